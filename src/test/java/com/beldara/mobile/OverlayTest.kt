/*
 * Checks two behaviours layered over the game's web view: how the keyboard lift keeps a focused
 * field visible, and how UI telemetry logs page events and reattaches the view on a /uimem
 * request. The RecordingWebView shadow records every script the page is asked to evaluate. answer
 * finds the newest script with a given prefix, feeds its callback a result as the page would, and
 * then idles so the reply is acted on. Private state is read through field, and log lines tagged
 * CLIENT that start with "[UI] event" serve as the visible record.
 */
package com.beldara.mobile

import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.beldara.GameDriver
import com.beldara.RecordingWebView
import com.beldara.mobile.gui.cefview.KeyboardLift
import com.beldara.mobile.gui.cefview.UiTelemetry
import com.nvidia.devtech.HeightProvider
import com.nvidia.devtech.NvEventQueueActivity
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Reads a private field by name. type names the declaring class when that is a superclass of
     * owner. For a static field, owner is the Class itself and Field.get ignores it.
     */
    private fun <T> field(owner: Any, name: String, type: Class<*> = owner.javaClass): T =
        @Suppress("UNCHECKED_CAST") (type.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T)

    /** Answers the last script the page was asked for, as the page would. */
    private fun answer(game: GameDriver, script: String, result: String) {
        val page = Shadow.extract<RecordingWebView>(game.cef)
        // indexOfLast picks the newest matching script, and callbacks uses the same index. When
        // nothing matches, the -1 index makes the lookup fail.
        val index = page.scripts.indexOfLast { it.startsWith(script) }
        page.callbacks[index]!!.onReceiveValue(result)
        game.idle(300)
    }

    private fun uiEvents() = ShadowLog.getLogsForTag("CLIENT").map { it.msg }.filter { it.startsWith("[UI] event") }

    @Test
    fun keyboardLiftsThePageOrTheView() {
        GameDriver().use { game ->
            val lift = field<KeyboardLift>(game.activity, "keyboardLift", NvEventQueueActivity::class.java)
            val provider = field<HeightProvider>(lift, "provider")
            val parent = game.cef.parent as ViewGroup
            // Robolectric's WebView keeps a 0x0 frame: give it its parent's size.
            game.idle(100)
            // mRight and mBottom are View's frame fields. Setting them gives the web view its
            // parent's size without running a layout.
            for ((name, size) in listOf("mRight" to parent.width, "mBottom" to parent.height)) {
                View::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(game.cef, size)
            }
            val height = game.cef.height
            // The visible area now ends 300 px above the view's bottom, which matches the 300 px
            // keyboard reported next.
            HeightProvider::class.java.getDeclaredField("visibleBottom").apply { isAccessible = true }.setInt(provider, height - 300)

            // The keyboard comes up through HeightProvider's listener: a black strip of its height.
            (field<Any>(provider, "listener") as HeightProvider.HeightListener).onHeightChanged(Configuration.ORIENTATION_PORTRAIT, 300)
            // The backdrop is taken to be the parent's last child.
            val backdrop = parent.getChildAt(parent.childCount - 1)
            assertEquals(View.VISIBLE, backdrop.visibility)
            assertEquals(300, backdrop.layoutParams.height)
            // The page adjusts itself: the view stays.
            answer(game, "(window.__kbInset?window.__kbInset(", "1")
            // A reply of 1 means the page handled the inset itself, so translationY stays 0.
            assertEquals(0f, game.cef.translationY)

            // A page that does not: the focused field is measured and the view lifted above the keyboard.
            lift.onFocus()
            game.idle()
            // A reply of -1 means the page did not handle the inset, so the lift next asks for the
            // focused element's position.
            answer(game, "(window.__kbInset?window.__kbInset(", "-1")
            answer(game, "(function(){var e=document.activeElement;", "\"600,800\"")
            val margin = 16 * game.activity.resources.displayMetrics.density
            // The reply 600,800 maps to 600/800 of the view height. For example, with a height of
            // 1000 and density 1, the field's bottom lands at 750 and the visible bottom at 700,
            // so the view shifts by -(750 + 16 - 700) = -66.
            assertEquals(-(600f * height / 800 + margin - (height - 300)), game.cef.translationY, 0.5f)

            // Height 0 means the keyboard closed: the backdrop is hidden and the view returns to
            // 0. Both changes are logged as UI events.
            lift.onHeightChanged(Configuration.ORIENTATION_PORTRAIT, 0)
            game.idle(300)
            assertEquals(View.GONE, backdrop.visibility)
            assertEquals(0f, game.cef.translationY)
            assertTrue(uiEvents().containsAll(listOf("[UI] event keyboard open", "[UI] event keyboard closed")))
        }
    }

    @Test
    fun telemetryReportsRoutesAndUimemReattachesTheView() {
        // The telemetry flag and keyboard state are static and outlive a test, so they are reset
        // before the screen starts.
        field<AtomicBoolean>(UiTelemetry::class.java, "releaseRunning", UiTelemetry::class.java).set(false)
        UiTelemetry.keyboard(false)
        GameDriver().use { game ->
            val routes = shadowOf(game.cef).getJavascriptInterface("AndroidUi")
            assertNotNull(routes)
            UiTelemetry.onPageFinished(game.cef)
            // Replies 1 to the route-hook script, and then calls onRoute through reflection the
            // way the page would.
            answer(game, "(function(){if(window.__uiRoute)return 0;", "1")
            routes.javaClass.getMethod("onRoute", String::class.java).apply { isAccessible = true }.invoke(routes, "#/hud\n\"x\"")
            // In the logged route the newline and both quotes each become a space, which gives
            // "#/hud  x ".
            assertTrue(uiEvents().containsAll(listOf("[UI] event page loaded", "[UI] event route #/hud  x ")))

            val parent = game.cef.parent as ViewGroup
            val index = parent.indexOfChild(game.cef)
            UiTelemetry.touch(MotionEvent.ACTION_UP)
            // /uimem sent as a chat message asks telemetry to reattach the view, and the request
            // is logged at once.
            game.send("chat_send_message", "{\"text\":\"/uimem\"}")
            assertTrue("[UI] event uimem requested" in uiEvents())
            // After the delay it first asks the page whether an input has focus.
            game.idle(3_000)
            // An input has focus: it waits and asks again.
            com.beldara.waitUntil(stepMs = 0) { Shadow.extract<RecordingWebView>(game.cef).scripts.last().contains("document.hasFocus()") }
            // A reply of true makes it wait about 500 ms and ask a second time.
            answer(game, "(function(){var e=document.activeElement;return document.hasFocus()", "true")
            game.idle(500)
            com.beldara.waitUntil(stepMs = 0) { Shadow.extract<RecordingWebView>(game.cef).scripts.count { "document.hasFocus()" in it } == 2 }
            answer(game, "(function(){var e=document.activeElement;return document.hasFocus()", "false")
            // A reply of false lets it detach and reattach the view, which returns to its former
            // index in the parent.
            assertTrue("[UI] event uimem view reattached" in uiEvents())
            assertSame(game.cef, parent.getChildAt(index))
        }
    }
}
