/*
 * Covers the launcher screen's page events other than installation and play. These are: the status
 * and install size at startup, the servers and settings sent to the page, server and setting
 * changes written through NativeStorage, links and log sharing as started intents, and the splash
 * video, permission request, back handling and a WebView update dialog. Each test creates a
 * LauncherDriver against a fresh MirrorServer and sends named events with JSON payloads. It then
 * checks the dispatched scripts, the stored client properties, or the recorded intents and
 * dialogs.
 */
package com.beldara.launcher

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.beldara.LauncherDriver
import com.beldara.MirrorServer
import com.beldara.launcher.async.dto.response.ServersList
import com.beldara.launcher.storage.GameStorage
import com.beldara.launcher.storage.NativeStorage
import com.beldara.mobile.R
import com.beldara.waitUntil
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private val mirror = MirrorServer().use()

    @After
    fun tearDown() = mirror.close()

    /**
     * Picks the newest script for the setting id, since earlier scripts for the same id carry
     * stale values.
     */
    private fun settingsScriptFor(driver: LauncherDriver, id: Int) =
        driver.scripts.last { "settingId: $id" in it }

    @Test
    fun startupChecksFilesAndShowsTheInstallSize() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded")
            launcher.awaitScript("app/setGameStatus")
            // No game file exists, so the pack's 643 bytes are what installGame will fetch.
            assertTrue(launcher.scripts.contains("window.store.dispatch({ type: 'app/setProgressSizeByte', payload: 643 })"))
            // The status script is sent last, after the install size.
            assertEquals("window.store.dispatch({ type: 'app/setGameStatus', payload: 'NotInstalled' })", launcher.scripts.last())
        }
    }

    @Test
    fun pageGetsServersSettingsNicknameAndTheReadyStatus() {
        // With every game file in place, the status ends at Ready instead of NotInstalled.
        LauncherDriver.installStubGameFiles()
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded")
            launcher.awaitScript("app/setGameStatus")
            val all = launcher.scripts.joinToString("\n")
            // The server list, with online counts, comes from the mirror's servers fixture; server
            // 1 is selected, the FPS setting shows 60, and the nickname field gets its default.
            assertTrue(all.contains("payload: [ { id: 1, name: \"Beldara #1\", online: 12 },{ id: 2, name: \"Beldara #2\", online: 0 }, ]"))
            assertTrue(all.contains("'servers/setSelectedServer', payload: 1 })"))
            assertTrue(all.contains("{ id: 2, name: 'Ограничитель FPS', previewUrl: '', current: '60' }"))
            assertTrue(all.contains("'app/setNicknameValue', payload: \"Nick_Name\" })"))
            assertEquals("window.store.dispatch({ type: 'app/setGameStatus', payload: 'Ready' })", launcher.scripts.last())
        }
    }

    @Test
    fun silentPageOffersTheWebViewUpdate() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            // Fifteen seconds of fake time pass without an on_page_loaded event, which brings up
            // the WebView update dialog; its negative button finishes the activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(launcher.activity.isFinishing)
        }
    }

    @Test
    fun selectedServerIsSavedAndRestored() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded").send("select_server", "{\"serverId\":2}")
            assertEquals("2", NativeStorage.getClientProperty("server"))
            launcher.send("on_page_loaded")
            assertEquals("window.store.dispatch({ type: 'servers/setSelectedServer', payload: 2 })",
                launcher.scripts.last { "setSelectedServer" in it })
        }
    }

    @Test
    fun settingsToggleStepAndReset() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded")
            // Setting 1 toggles the debug property to 1; toggling setting 3 twice leaves timestamp
            // at 0, so it must have started at 0.
            launcher.send("toggle_setting", "{\"value\":1}")
            assertEquals("1", NativeStorage.getClientProperty("debug"))
            assertTrue(settingsScriptFor(launcher, 1).contains("enabled: true"))
            launcher.send("toggle_setting", "{\"value\":3}").send("toggle_setting", "{\"value\":3}")
            assertEquals("0", NativeStorage.getClientProperty("timestamp"))

            // From 60, one step up on setting 2 gives 120, two more end at 144, and four steps
            // down from 144 end at 30.
            launcher.send("change_setting_plus", "{\"value\":2}")
            assertEquals("120", NativeStorage.getClientProperty("fps"))
            launcher.send("change_setting_plus", "{\"value\":2}").send("change_setting_plus", "{\"value\":2}")
            assertEquals("144", NativeStorage.getClientProperty("fps"))
            repeat(4) { launcher.send("change_setting_minus", "{\"value\":2}") }
            assertEquals("30", NativeStorage.getClientProperty("fps"))
            assertTrue(settingsScriptFor(launcher, 2).contains("current: '30'"))

            // Nine steps down from 12 would give 3, but ChatMaxMessages stops at 4, so the lower
            // end is held.
            repeat(6) { launcher.send("change_setting_plus", "{\"value\":4}") }
            assertEquals("12", NativeStorage.getClientProperty("ChatMaxMessages"))
            repeat(9) { launcher.send("change_setting_minus", "{\"value\":4}") }
            assertEquals("4", NativeStorage.getClientProperty("ChatMaxMessages"))

            // Reset writes defaults back: fps is 60, debug is 0, and the last script shows a
            // current value of 8.
            launcher.send("click_reset_settings")
            assertEquals("60", NativeStorage.getClientProperty("fps"))
            assertEquals("0", NativeStorage.getClientProperty("debug"))
            assertTrue(launcher.scripts.last().contains("current: '8'"))
        }
    }

    @Test
    fun missingSettingsReadAsDefaults() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            // Leaves only an empty client section after the page loads, so the next reads find no
            // keys.
            GameStorage.file("evolve/settings.ini").writeText("[client]\n")
            launcher.send("on_page_loaded").send("change_setting_plus", "{\"value\":4}").send("toggle_setting", "{\"value\":1}")
            // A missing ChatMaxMessages reads as 8, so one step up stores 9.
            assertEquals("9", NativeStorage.getClientProperty("ChatMaxMessages"))
            assertEquals("0", NativeStorage.getClientProperty("debug"))
        }
    }

    @Test
    fun linksOpenTheirPages() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            val app = shadowOf(launcher.activity)
            // Each click event must open its page through an ACTION_VIEW intent; two events share
            // one address.
            val expected = mapOf(
                "click_battle_pass" to "https://site.example/gift",
                "click_telegram_card" to "https://t.me/examplechannel",
                "click_vk_link" to "https://vk.com/examplegroup",
                "click_ds_link" to "https://discord.com/invite/EXAMPLE",
                "click_tg_link" to "https://t.me/examplechannel",
            )
            for ((event, url) in expected) {
                launcher.send(event)
                val intent = app.nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(url, intent.dataString)
            }
        }
    }

    @Test
    fun logsAreSharedThroughTheFileProvider() {
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            // Written first so there is a log file to share; it is offered as a stream URI from
            // the file provider, wrapped in a chooser.
            GameStorage.file("logcat.txt").writeText("log line\n")
            launcher.send("click_send_logs")
            val chooser = shadowOf(launcher.activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            @Suppress("DEPRECATION")
            assertEquals("content://com.beldara.mobile.provider/files/logcat.txt",
                share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
        }
    }

    @Test
    fun splashPermissionsAndDoubleBack() {
        LauncherDriver().use { launcher ->
            assertEquals("android.resource://com.beldara.mobile/${R.raw.splash}",
                shadowOf(launcher.activity.binding.splashVideoView).videoURIString)
            launcher.awaitPage().send("on_page_loaded")
            val requested = shadowOf(launcher.activity).lastRequestedPermission
            // The microphone permission is requested once the page reports it has loaded.
            assertTrue(requested.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))

            // The first back press does not finish the activity; a second one after a short pause
            // does.
            launcher.activity.onBackPressedDispatcher.onBackPressed()
            assertFalse(launcher.activity.isFinishing)
            Thread.sleep(5)
            launcher.activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(launcher.activity.isFinishing)
        }
    }

    @Test
    fun lateServersListReachesTheShownPage() {
        val release = CountDownLatch(1)
        // The servers request is held open until release, so startup goes on without its answer.
        mirror.held["api/launcher/servers"] = release
        // Clears any list already stored in ServersList, so the page first sees an empty server
        // list.
        ServersList.servers = emptyList()
        LauncherDriver().use { launcher ->
            // The deadline shows the page with no servers.
            launcher.awaitPage().send("on_page_loaded")
            assertTrue(launcher.scripts.contains("window.store.dispatch({ type: 'servers/setServers', payload: [  ] })"))
            release.countDown()
            // After release, the late response must still reach the page that is already shown.
            launcher.awaitScript("Beldara #1")
        }
    }
}
