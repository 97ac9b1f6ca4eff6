/*
 * Callback ServersList calls when loading ends, including after it gives up.
 */
package com.beldara.launcher.async.dto.response

interface MonitoringDataLoaderListener {
    fun monitoringDataLoadedSuccess()
}
