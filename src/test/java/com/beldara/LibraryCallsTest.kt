/*
 * Robolectric tests that fix three behaviours: the push SDK logger's tags and levels,
 * BytesTo.convert's unit thresholds and formatting, and ActivityServiceImpl's lookup of game files
 * under the external files folder.
 */
package com.beldara

import android.app.Activity
import android.util.Log
import com.beldara.launcher.service.impl.ActivityServiceImpl
import com.beldara.launcher.utils.BytesTo
import com.vk.push.common.DefaultLogger
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibraryCallsTest {
    @Test
    fun pushLoggerWritesLevelsUnderChainedTags() {
        val error = IllegalStateException("boom")
        // A parent tag joined with the child tag gives push:net. Without a parent, the child tag
        // stands alone, as the third entry checks.
        DefaultLogger("push").createLogger("net").apply { info("connected"); warn("slow", error) }
        DefaultLogger().createLogger("net").error("lost")
        // Filtering to the two tags drops anything else Robolectric logged during the test.
        val logs = ShadowLog.getLogs().filter { it.tag == "push:net" || it.tag == "net" }.map { Triple(it.type, it.tag, it.msg) }
        assertEquals(listOf(Triple(Log.INFO, "push:net", "connected"), Triple(Log.WARN, "push:net", "slow"), Triple(Log.ERROR, "net", "lost")), logs)
        assertEquals(error, ShadowLog.getLogsForTag("push:net").last().throwable)
    }

    @Test
    fun bytesUseStrictThresholds() {
        val saved = Locale.getDefault()
        // The locale is fixed to US so the decimal separator is a point. finally restores it for
        // later tests.
        Locale.setDefault(Locale.US)
        try {
            val kb = 1024L
            // The thresholds are strict. Exactly 1024 stays in the lower unit, so 1024 prints
            // "1024.00 Bytes", while 1025 moves up and prints "1.00 KB". 1.5 MiB prints "1.50 MB".
            assertEquals(listOf("0.00 Bytes", "1024.00 Bytes", "1.00 KB", "1024.00 KB", "1.50 MB", "1024.00 MB", "2.00 GB", "1.00 TB"),
                listOf(0L, kb, kb + 1, kb * kb, kb * kb * 3 / 2, kb * kb * kb, 2 * kb * kb * kb, kb * kb * kb * kb + kb).map { BytesTo.convert(it) })
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun gameFileIsFoundUnderTheExternalFilesFolder() {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        File(activity.getExternalFilesDir(null), "data/main.scm").apply { parentFile!!.mkdirs() }.writeText("x")
        // The slash-led path is resolved under getExternalFilesDir. With only data/main.scm
        // written, the first check is true and the second is false.
        assertTrue(ActivityServiceImpl().isGameFileInstall(activity, "/data/main.scm"))
        assertFalse(ActivityServiceImpl().isGameFileInstall(activity, "/data/other.scm"))
    }
}
