/*
 * Sends fixed launcher and game design events, and per-server events built from two ids, to the
 * GameAnalytics SDK. initialize guards the SDK setup with a synchronized flag, so repeated calls
 * from several activities set it up once. track and trackServerEvent do not check that flag.
 */
package com.beldara.mobile.analytics

import android.content.Context
import com.beldara.mobile.BuildConfig
import com.gameanalytics.sdk.GameAnalytics

/**
 * App events for the analytics SDK. initialize may run once per activity; the SDK is set up once.
 */
object AppAnalytics {
    enum class Event(val id: String) {
        LAUNCHER_OPENED("launcher:opened"),
        FILES_INFO_FAILED("launcher:files_info_failed"),
        DOWNLOAD_STARTED("launcher:download_started"),
        DOWNLOAD_RETRY("launcher:download_retry"),
        DOWNLOAD_COMPLETED("launcher:download_completed"),
        GAME_LAUNCH_REQUESTED("launcher:game_launch_requested"),
        GAME_ACTIVITY_CREATED("game:activity_created"),
    }

    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        if (initialized) return
        // The flag is set before the SDK call, so if that call throws, later calls do not retry
        // it.
        initialized = true
        GameAnalytics.initialize(context.applicationContext, BuildConfig.GAMEANALYTICS_GAME_KEY, BuildConfig.GAMEANALYTICS_SECRET_KEY)
    }

    fun track(event: Event) {
        GameAnalytics.addDesignEvent(event.id)
    }

    fun trackServerEvent(serverId: Int, eventId: Int) {
        // For example, serverId 3 and eventId 12 give the event id server:3:event:12.
        GameAnalytics.addDesignEvent("server:$serverId:event:$eventId")
    }
}
