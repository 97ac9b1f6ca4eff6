package com.beldara

import android.os.Looper
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.beldara.launcher.MainActivity
import java.io.Closeable
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity and plays its page: events go in through AndroidInterface, scripts come out. */
class LauncherDriver : Closeable {
    init {
        // FileProvider keeps the first test's files folder in a static cache; each test has a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val webView: WebView = activity.binding.launcherWebView
    val scripts: List<String> get() = scripts(webView)

    fun awaitPage(stepMs: Long = 50): LauncherDriver {
        waitUntil(stepMs = stepMs) { shadowOf(webView).lastLoadedUrl != null }
        return this
    }

    /** Sends a page event and runs the main looper for [idleMs] of its time. */
    fun send(event: String, json: String = "{}", idleMs: Long = 900): LauncherDriver {
        pageEvent(webView, event, json)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs))
        return this
    }

    fun awaitScript(part: String) = waitUntil { scripts.any { part in it } }

    override fun close() = controller.close()

    companion object {
        /** Puts the stand-in mirror's game files where the files check looks for them. */
        fun installStubGameFiles(vararg names: String = arrayOf("data/main.scm", "models/gta3.img", "launcher.apk")) {
            val dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null)!!
            names.forEach { File("stubs/mirror", it).copyTo(File(dir, it), overwrite = true) }
        }
    }
}
