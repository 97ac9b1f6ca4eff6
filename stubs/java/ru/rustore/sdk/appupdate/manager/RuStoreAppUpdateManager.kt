/*
 * Stand-in for the RuStore update SDK's manager (the SDK is not served here). It answers as a
 * store that is not installed on this device: every call fails with RuStoreNotInstalledException.
 */
package ru.rustore.sdk.appupdate.manager

import ru.rustore.sdk.appupdate.model.AppUpdateInfo
import ru.rustore.sdk.appupdate.model.AppUpdateOptions
import ru.rustore.sdk.core.exception.RuStoreNotInstalledException
import ru.rustore.sdk.core.tasks.Task

class RuStoreAppUpdateManager internal constructor() {
    fun getAppUpdateInfo(): Task<AppUpdateInfo> = Task.failure(RuStoreNotInstalledException())

    fun startUpdateFlow(info: AppUpdateInfo, options: AppUpdateOptions): Task<Int> =
        Task.failure(RuStoreNotInstalledException())

    fun completeUpdate(options: AppUpdateOptions): Task<Unit> = Task.failure(RuStoreNotInstalledException())
}
