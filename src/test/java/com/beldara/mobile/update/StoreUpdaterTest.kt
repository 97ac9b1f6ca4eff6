/*
 * Robolectric tests check that a StoreUpdater holds a callback given to runWhenAllowed while its
 * update check is pending, showing the update_checking toast, then runs it once the check answers,
 * and runs later callbacks at once. Each test counts callback runs in launches and advances the
 * main looper with idle so queued results arrive; a stopped updater must drop them.
 */
package com.beldara.mobile.update

import android.os.Looper
import androidx.activity.ComponentActivity
import com.beldara.mobile.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreUpdaterTest {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private val activity = controller.get()
    private var launches = 0

    /**
     * Advances the main looper by virtual seconds, running every message due by then; zero runs
     * only what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun holdsLaunchUntilTheCheckAnswers(updater: StoreUpdater, answerAfterSeconds: Long) {
        controller.start().resume()
        updater.start()
        updater.runWhenAllowed { launches++ }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_checking), ShadowToast.getTextOfLatestToast())
        assertEquals(0, launches)
        idle(answerAfterSeconds)
        assertEquals(1, launches)
        updater.runWhenAllowed { launches++ }
        assertEquals(2, launches)
    }

    @Test
    fun thisBuildHasNoStoreUpdater() {
        assertNull(StoreUpdater.create(activity))
    }

    @Test
    fun ruStoreUpdaterReleasesAHeldLaunchWhenTheStoreIsMissing() {
        // The RuStore check answers without any looper delay, so idling zero seconds is enough.
        holdsLaunchUntilTheCheckAnswers(RuStoreUpdater(activity), answerAfterSeconds = 0)
        assertTrue(ShadowLog.getLogsForTag(RuStoreUpdater.TAG).any { it.msg == "Update check failed: RuStore is not installed" })
    }

    @Test
    fun googlePlayUpdaterReleasesAHeldLaunchOnceTheCheckFailsOrTimesOut() {
        // Registered before the activity starts, as the launcher does in onCreate.
        holdsLaunchUntilTheCheckAnswers(GooglePlayUpdater(activity), answerAfterSeconds = 10)
    }

    @Test
    fun stoppedUpdaterDropsQueuedResults() {
        val updater = RuStoreUpdater(activity)
        controller.start().resume()
        updater.start()
        updater.runWhenAllowed { launches++ }
        updater.stop()
        // Eleven seconds is past the ten-second wait the Google Play test needs, so a result still
        // queued would have run.
        idle(11)
        assertEquals(0, launches)
    }
}
