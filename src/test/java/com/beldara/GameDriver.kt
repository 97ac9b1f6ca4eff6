package com.beldara

import android.os.Looper
import com.beldara.mobile.core.Samp
import com.beldara.mobile.gui.Notification
import com.beldara.mobile.gui.cefview.CEFView
import com.nvidia.devtech.NvEventQueueActivity
import java.io.Closeable
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts Samp as the launcher does, with the engine stand-in; plays the overlay page. */
class GameDriver : Closeable {
    init {
        Notification.mNotifications = null
        Notification.mQueuedNotifications = null
        Notification.mActiveNotifications = 0
    }

    val mark = EngineCalls.mark()
    val controller: ActivityController<Samp> = Robolectric.buildActivity(Samp::class.java).setup()
    val activity: Samp get() = controller.get()
    val cef: CEFView = NvEventQueueActivity.getCEFView()!!
    val scripts: List<String> get() = scripts(cef)

    /** Engine calls since the screen started (Init calls included). */
    fun calls() = EngineCalls.since(mark)

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sends a page event through the AndroidInterface bridge and runs the UI thread. */
    fun send(event: String, json: String = "{}"): GameDriver {
        pageEvent(cef, event, json)
        idle()
        return this
    }

    override fun close() = controller.close()
}
