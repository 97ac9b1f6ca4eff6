/*
 * Checks the helpers the engine calls on the Samp activity, each by its visible Android effect.
 * These are the font bytes, the vibration length, the started view intent, the clipboard text and
 * toast, an analytics log line, the requested orientation, and rotation flags from sensor events.
 * A second test checks the Utils helpers that turn color codes and tabs into spans, and how dialog
 * columns share the dialog's width. Private helpers are called through reflection, and game.idle
 * runs the work they post to the main thread.
 */
package com.beldara.mobile

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.text.style.ForegroundColorSpan
import android.text.style.TabStopSpan
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.beldara.GameDriver
import com.beldara.mobile.core.Samp
import com.beldara.mobile.gui.util.Utils
import com.nvidia.devtech.dialogOf
import java.io.File
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SampHelpersTest {
    @Test
    fun engineHelpersOnSamp() {
        GameDriver().use { game ->
            val samp = game.activity
            // The font bytes handed to the engine must match the resource files byte for byte. The
            // path is resolved against the tests' working directory.
            assertArrayEquals(File("src/main/res/font/arial.ttf").readBytes(), samp.readMaterialFont(false))
            assertArrayEquals(File("src/main/res/font/arial_bold.ttf").readBytes(), samp.readMaterialFont(true))

            samp.goVibrate(120)
            // The vibrator is a static on Samp, and its shadow records the requested duration.
            assertEquals(120L, shadowOf(Samp.vibrator).milliseconds)

            // openUrl and copyTextToBuffer are private, so reflection reaches them, and their
            // effects appear only after idle.
            Samp::class.java.getDeclaredMethod("openUrl", String::class.java).apply { isAccessible = true }.invoke(samp, "https://project.example/rules")
            game.idle()
            val intent = shadowOf(samp).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://project.example/rules", intent.dataString)

            Samp::class.java.getDeclaredMethod("copyTextToBuffer", String::class.java).apply { isAccessible = true }.invoke(samp, "ID 42")
            game.idle()
            val clipboard = samp.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("ID 42", clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals("Скопированно в буфер обмена ", ShadowToast.getTextOfLatestToast())

            samp.trackServerEvent(3, 7)
            game.idle()
            // The analytics line has the form design server:<first>:event:<second>, here 3 and 7.
            assertTrue(ShadowLog.getLogsForTag("GameAnalytics").any { it.msg == "design server:3:event:7" })

            Samp.rotateToPortrait()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, samp.requestedOrientation)
            // Rotating to portrait also sets the static IsPortait flag.
            assertTrue(Samp.IsPortait)
            Samp.rotateToLandscape()
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, samp.requestedOrientation)

            val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
            // Rotation vector values are the quaternion x, y, z, w. (0, √0.5, 0, √0.5) is a 90
            // degree turn about y, while (0, 0, 0, 1) is no rotation, which reads as portrait.
            val half = sqrt(0.5f)
            // A quarter turn about the y axis rolls the device by 90 degrees: landscape.
            samp.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, half, 0f, half)).build())
            assertTrue(Samp.rotationLandscape)
            assertFalse(Samp.rotationPortain)
            samp.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, 0f, 1f)).build())
            assertTrue(Samp.rotationPortain)
            assertFalse(Samp.rotationLandscape)
            // Other sensors change nothing.
            samp.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(0f, half, 0f)).build())
            assertTrue(Samp.rotationPortain)
        }
    }

    @Test
    fun colourCodesTabsAndColumnWidths() {
        // Each valid {RRGGBB} code is removed and starts a span where it stood. "red" starts at 1
        // after "a", and "green" starts at 4 after "red". {GGGGGG} is not hex, so it stays as
        // text.
        val text = Utils.transformColors("a{FF0000}red{00ff00}green{GGGGGG}")
        assertEquals("aredgreen{GGGGGG}", text.toString())
        val spans = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF00FF00.toInt()), spans.map { it.foregroundColor })
        assertEquals(listOf(1, 4), spans.map { text.getSpanStart(it) })
        // Text without a tab gets no TabStopSpan.
        assertEquals(0, Utils.transformColorsWithTabs("no tabs", 10f).getSpans(0, 7, TabStopSpan::class.java).size)
        val tabbed = Utils.transformColorsWithTabs("{FFFFFF}a\tb", 10f)
        assertEquals("a\tb", tabbed.toString())
        // A single tab gives a single stop, and with 10f that stop is at 60.
        assertEquals(60, tabbed.getSpans(0, tabbed.length, TabStopSpan::class.java).single().tabStop)

        GameDriver().use { game ->
            val a = game.activity
            dialogOf(a).show(1, 4, "T", "a\tb\tc\nd\te\tf", "Ok", "")
            val res = a.resources
            // The columns must fill this width, which is the dialog's width dimension less a
            // smaller one, both in pixels.
            val dialogWidth = res.getDimensionPixelSize(R.dimen._140sdp) - res.getDimensionPixelSize(R.dimen._3sdp)
            val headers = (1..3).map { a.findViewById<TextView>(res.getIdentifier("dialog_field$it", "id", a.packageName)).minWidth }
            // The width of the last column's text as drawn by a header view's paint.
            val natural = a.findViewById<TextView>(res.getIdentifier("dialog_field1", "id", a.packageName)).paint.measureText("c")
            // Narrow columns are stretched to the dialog's width; the last column keeps its own width.
            assertEquals(kotlin.math.ceil(natural).toInt() + res.getDimensionPixelSize(R.dimen._15sdp), headers[2])
            // Integer widths can lose up to one pixel, so the sum may be one short of the target.
            assertTrue(headers.sum() in dialogWidth - 1..dialogWidth)
            // The first two columns, both holding one-letter text, get the same stretched width.
            assertEquals(headers[0], headers[1])
            // The list itself is at least as wide as the columns' target width.
            assertTrue(a.findViewById<RecyclerView>(R.id.sd_dialog_list_recycler).minimumWidth >= dialogWidth)
        }
    }
}
