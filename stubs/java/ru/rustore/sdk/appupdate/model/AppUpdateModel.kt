/* Stand-in for the RuStore update SDK's model classes (the SDK is not served here). */
package ru.rustore.sdk.appupdate.model

class AppUpdateInfo(
    val updateAvailability: Int,
    val installStatus: Int,
    val availableVersionName: String,
    val availableVersionCode: Long,
)

class AppUpdateOptions private constructor(val appUpdateType: Int) {
    class Builder {
        private var type = 0

        fun appUpdateType(type: Int) = apply { this.type = type }

        fun build() = AppUpdateOptions(type)
    }
}
