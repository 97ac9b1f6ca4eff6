/*
 * Covers the play button once the game is installed. The nickname is trimmed, checked against a
 * placeholder and a byte length limit, saved, and then matched against an access list, zbt.json,
 * fetched from the mirrors before the Samp activity starts. The init block installs all stub game
 * files, so each launcher reaches Ready. play sends the click with a JSON payload. startedSamp
 * drains the recorded activity starts and counts only launches of Samp.
 */
package com.beldara.launcher

import android.view.View
import com.beldara.LauncherDriver
import com.beldara.MirrorServer
import com.beldara.launcher.config.Config
import com.beldara.launcher.storage.NativeStorage
import com.beldara.mobile.R
import com.beldara.mobile.core.Samp
import com.beldara.waitUntil
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    private val mirror = MirrorServer().use()

    init {
        LauncherDriver.installStubGameFiles()
    }

    @After
    fun tearDown() = mirror.close()

    private fun play(launcher: LauncherDriver, nickname: String, idleMs: Long = 900) =
        launcher.send("game_button_click", JSONObject().put("nickname", nickname).toString(), idleMs)

    private fun ready() = LauncherDriver().apply { awaitPage().send("on_page_loaded") }

    private fun nicknameError(launcher: LauncherDriver) = launcher.scripts.last { "setNicknameError" in it }

    private fun awaitNicknameError(launcher: LauncherDriver, message: String) =
        launcher.awaitScript("'app/setNicknameError', payload: ${JSONObject.quote(message)}")

    private fun startedSamp(launcher: LauncherDriver) =
        generateSequence { shadowOf(launcher.activity).nextStartedActivity }.count { it.component?.className == Samp::class.java.name }

    @Test
    fun playSavesTheNicknameChecksAccessAndStartsTheGame() {
        ready().use { launcher ->
            play(launcher, "  Test_Player ")
            waitUntil { launcher.activity.isFinishing }
            assertEquals("Test_Player", NativeStorage.getClientProperty("name"))
            assertEquals(View.VISIBLE, launcher.activity.binding.gameLoadingCover.visibility)
            assertEquals(1, startedSamp(launcher))
        }
    }

    @Test
    fun placeholderAndTooLongNamesAreRefused() {
        ready().use { launcher ->
            play(launcher, "")
            assertEquals("window.store.dispatch({ type: 'app/setNicknameError', payload: 'Укажите Nick_Name!' })", nicknameError(launcher))
            // The placeholder is refused regardless of case.
            play(launcher, "NICK_NAME")
            assertEquals("window.store.dispatch({ type: 'app/setNicknameError', payload: 'Укажите Nick_Name!' })", nicknameError(launcher))
            // 12 Cyrillic letters are 24 bytes; one more byte is too long.
            play(launcher, "АБВГДЕЖЗИКЛМ1")
            assertEquals("window.store.dispatch({ type: 'app/setNicknameError', payload: 'Ник не должен быть длиннее 24 символов!' })", nicknameError(launcher))
            // Exactly 24 bytes passes the length rule and reaches the access check, where it is
            // denied, so no launcher.apk request is made and no game starts.
            play(launcher, "АБВГДЕЖЗИКЛМ")
            awaitNicknameError(launcher, launcher.activity.getString(R.string.zbt_access_denied))
            assertEquals(0, mirror.requestCount("launcher.apk"))
            assertEquals(0, startedSamp(launcher))
        }
    }

    @Test
    fun accessListDecidesWithoutCaseAndDeniesUnlistedNames() {
        ready().use { launcher ->
            play(launcher, "Unknown_Player")
            // A denial sets the page error and shows the same text as a toast, and the wait
            // overlay is hidden again.
            val denied = launcher.activity.getString(R.string.zbt_access_denied)
            awaitNicknameError(launcher, denied)
            assertEquals(denied, ShadowToast.getTextOfLatestToast())
            assertEquals(View.GONE, launcher.activity.binding.zbtAccessOverlay.visibility)
            // Differs only in case from the accepted Test_Player, and still starts the game.
            play(launcher, "test_PLAYER")
            waitUntil { launcher.activity.isFinishing }
            assertEquals(1, startedSamp(launcher))
        }
    }

    @Test
    fun malformedAccessListsAreUnavailable() {
        // Each payload breaks the expected list of names: an object instead of an array, a
        // non-string entry, a blank entry, and extra text after the array. All four must give the
        // unavailable message, not a denial.
        for (list in listOf("{\"Test_Player\":1}", "[\"Test_Player\", 1]", "[\"Test_Player\", \" \"]", "[\"Test_Player\"] []")) {
            mirror.overrides["zbt.json"] = list.toByteArray()
            ready().use { launcher ->
                play(launcher, "Test_Player")
                awaitNicknameError(launcher, launcher.activity.getString(R.string.zbt_access_unavailable))
                assertEquals(0, startedSamp(launcher))
            }
        }
    }

    @Test
    fun failingMirrorFallsBackToOneThatAnswers() {
        // Mirror 0 fails, so the access list is requested there once and then from the working
        // mirror.
        Config.RESOURCE_MIRRORS[0] = "${mirror.url}nothing/"
        ready().use { launcher ->
            mirror.preferFirstMirror()
            play(launcher, "Test_Player")
            waitUntil { launcher.activity.isFinishing }
            assertEquals(1, mirror.requestCount("nothing/zbt.json"))
            assertEquals(1, startedSamp(launcher))
        }
    }

    @Test
    fun pageEventsWaitForTheCheckAndASecondClickStartsNothingMore() {
        val release = CountDownLatch(1)
        mirror.held["zbt.json"] = release
        ready().use { launcher ->
            play(launcher, "Test_Player")
            // While zbt.json is held, the overlay stays up and select_server is not applied yet,
            // so the stored server is still 1.
            assertEquals(View.VISIBLE, launcher.activity.binding.zbtAccessOverlay.visibility)
            launcher.send("select_server", "{\"serverId\":2}")
            assertEquals("1", NativeStorage.getClientProperty("server"))
            release.countDown()
            waitUntil(stepMs = 0) { launcher.activity.binding.gameLoadingCover.visibility == View.VISIBLE }
            // The launch waits 32 ms; a click inside that delay is ignored.
            assertEquals(0, startedSamp(launcher))
            play(launcher, "Test_Player", idleMs = 100)
            assertEquals(1, startedSamp(launcher))
            // The second click starts no second game and does not fetch the access list again.
            assertEquals(1, mirror.requestCount("zbt.json"))
        }
    }
}
