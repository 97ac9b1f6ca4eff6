package com.beldara

import android.os.Looper
import android.webkit.WebView
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, advancing its clock by [stepMs] each turn, until [done] or a real-time timeout. */
fun waitUntil(timeoutMs: Long = 15_000, stepMs: Long = 50, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        Thread.sleep(10)
    }
}

/** Calls the page bridge registered as AndroidInterface, as the page's JavaScript would. */
fun pageEvent(view: WebView, event: String, json: String) {
    val bridge = shadowOf(view).getJavascriptInterface("AndroidInterface")
    bridge.javaClass.getMethod("onEvent", String::class.java, String::class.java).invoke(bridge, event, json)
}

fun scripts(view: WebView): MutableList<String> = Shadow.extract<RecordingWebView>(view).scripts

/** A loopback port with nothing listening on it. */
fun closedPortUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

/** The engine stand-in's call log: what was appended after [mark]. */
object EngineCalls {
    private val file = File(System.getenv("ENGINE_CALL_LOG"))

    fun mark(): Long = if (file.exists()) file.length() else 0L

    fun since(mark: Long): List<String> {
        if (!file.exists()) return emptyList()
        val bytes = file.readBytes()
        return String(bytes, mark.toInt(), bytes.size - mark.toInt()).lines().filter { it.isNotEmpty() }
    }
}
