/*
 * Drives installation end to end. LauncherDriver hosts the launcher page and sends its events, and
 * MirrorServer serves the fixtures from stubs/mirror and counts requests per path. The server's
 * overrides, missing paths and preferFirstMirror shape its answers. Each test starts installation
 * with a play click. It then checks the scripts sent to the page, the files written to external
 * storage, the request counts and the started intents. Together these show which packs and single
 * files are fetched, how a failing mirror is passed over, and how failed attempts are retried.
 */
package com.beldara.launcher

import android.content.Intent
import android.os.Looper
import com.beldara.LauncherDriver
import com.beldara.MirrorServer
import com.beldara.launcher.config.ResourceMirrors
import com.beldara.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    /**
     * A new server per test instance, closed in tearDown, so request counts and overrides start
     * fresh in each test.
     */
    private val mirror = MirrorServer().use()
    private val ready = "window.store.dispatch({ type: 'app/setGameStatus', payload: 'Ready' })"

    @After
    fun tearDown() = mirror.close()

    /**
     * Plain text replacement in the fixture info.json, so that file must contain both strings
     * exactly as written here, or nothing changes.
     */
    private fun infoWithArchive(name: String, hash: String) = File("stubs/mirror/info.json").readText()
        .replace("packs/base.zip", name).replace("60ec36e7bdbf7c5a", hash).toByteArray()

    private fun startInstall(launcher: LauncherDriver): LauncherDriver {
        // The Installation status must already be among the scripts when send returns, before any
        // download has finished.
        launcher.awaitPage().send("on_page_loaded").send("game_button_click", "{\"nickname\":\"\"}")
        assertTrue(launcher.scripts.contains("window.store.dispatch({ type: 'app/setGameStatus', payload: 'Installation' })"))
        return launcher
    }

    @Test
    fun playClickInstallsPacksThenFilesThenOpensTheApk() {
        LauncherDriver().use { launcher ->
            startInstall(launcher).awaitScript(ready)
            val dir = launcher.activity.getExternalFilesDir(null)!!
            for (name in listOf("data/main.scm", "models/gta3.img", "launcher.apk")) {
                // Each file, whether unpacked from the pack or downloaded alone, must equal its
                // fixture copy.
                assertEquals(name, File("stubs/mirror", name).readText(), File(dir, name).readText())
            }
            assertEquals(1, mirror.requestCount("packs/base.zip"))
            // The pack holds everything but launcher.apk, so only that file is fetched on its own.
            assertEquals(0, mirror.requestCount("models/gta3.img"))
            assertEquals(1, mirror.requestCount("launcher.apk"))
            // The APK goes to the system installer as a content URI from the app's file provider,
            // not as a file path.
            val installer = shadowOf(launcher.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("content://com.beldara.mobile.provider/files/launcher.apk", installer.dataString)
            assertEquals(ready, launcher.scripts.last())
            // 643 is the pack size and 80 the size of launcher.apk, so each phase must report
            // progress up to its full size.
            assertTrue(launcher.scripts.any { "app/setProgress'" in it && "sizeByte: 643, progressByte: 643" in it })
            assertTrue(launcher.scripts.any { "sizeByte: 80, progressByte: 80" in it })
        }
    }

    @Test
    fun withNoLauncherApkTheLauncherStaysAndTurnsReady() {
        // Removes the launcher.apk entry from info.json, so no APK is requested and the activity
        // is not finished after Ready.
        mirror.overrides["info.json"] = File("stubs/mirror/info.json").readText()
            .replace(",\n    {\"name\": \"launcher.apk\", \"size\": 80, \"hash\": \"698e3adbdab88854\"}", "").toByteArray()
        LauncherDriver().use { launcher ->
            startInstall(launcher).awaitScript(ready)
            assertEquals(0, mirror.requestCount("launcher.apk"))
            assertFalse(launcher.activity.isFinishing)
        }
    }

    @Test
    fun anExistingGameFileTakesTheSingleFilePath() {
        // With main.scm already present, the pack is skipped; only the missing gta3.img is
        // downloaded on its own, and the existing file is not fetched again.
        LauncherDriver.installStubGameFiles("data/main.scm")
        LauncherDriver().use { launcher ->
            startInstall(launcher).awaitScript(ready)
            assertEquals(0, mirror.requestCount("packs/base.zip"))
            assertEquals(1, mirror.requestCount("models/gta3.img"))
            assertEquals(0, mirror.requestCount("data/main.scm"))
        }
    }

    @Test
    fun failingMirrorIsSkippedAndTheWorkingOneIsPreferred() {
        // Mirror 0 now points at a path the server does not serve, so every request sent there
        // fails.
        com.beldara.launcher.config.Config.RESOURCE_MIRRORS[0] = "${mirror.url}nothing/"
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            mirror.preferFirstMirror()
            startInstall(launcher).awaitScript(ready)
            // The broken mirror is tried once for the pack, then the working one, which ordered()
            // afterwards lists first.
            assertEquals(1, mirror.requestCount("nothing/packs/base.zip"))
            // The pack worked on the second mirror, so the file after it starts there.
            assertEquals(0, mirror.requestCount("nothing/launcher.apk"))
            assertEquals(mirror.url, ResourceMirrors.ordered().first())
        }
    }

    @Test
    fun packWithAWrongHashFailsAndIsRetried() {
        // The expected hash no longer matches the served pack, so every download of it fails
        // verification.
        mirror.overrides["info.json"] = infoWithArchive("packs/base.zip", "0000000000000000")
        LauncherDriver().use { launcher ->
            startInstall(launcher)
            // Each attempt tries the pack on all three mirrors.
            waitUntil(stepMs = 1) { mirror.requestCount("packs/base.zip") == 3 }
            // The retry comes 3 s later and again tries all three.
            waitUntil { mirror.requestCount("packs/base.zip") == 6 }
            // Two full rounds of failures must never end in the Ready status.
            assertFalse(launcher.scripts.contains(ready))
        }
    }

    @Test
    fun packEntryOutsideTheGameFolderIsRefused() {
        // Builds an in-memory zip whose only entry climbs one level above the folder it is
        // extracted into.
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("../escaped.txt"))
            it.write("outside".toByteArray())
        }
        mirror.overrides["packs/evil.zip"] = zip.toByteArray()
        mirror.overrides["info.json"] = infoWithArchive("packs/evil.zip", "")
        LauncherDriver().use { launcher ->
            startInstall(launcher)
            waitUntil { mirror.requestCount("packs/evil.zip") == 3 }
            val dir = launcher.activity.getExternalFilesDir(null)!!
            // dir.parentFile is where ../escaped.txt would land if the entry path were taken as it
            // stands.
            assertFalse(File(dir.parentFile, "escaped.txt").exists())
            assertFalse(launcher.scripts.contains(ready))
        }
    }

    @Test
    fun failedDownloadIsRetriedWithOnlyTheFilesLeft() {
        LauncherDriver.installStubGameFiles("data/main.scm")
        // launcher.apk fails on every mirror until the missing set is cleared, so the first
        // attempt gets gta3.img and then stops on the APK.
        mirror.missing.add("launcher.apk")
        LauncherDriver().use { launcher ->
            startInstall(launcher)
            waitUntil { mirror.requestCount("launcher.apk") == 3 }
            mirror.missing.clear()
            // The retry is posted on the main looper 3 seconds later, so the fake clock must be
            // advanced for it to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            launcher.awaitScript(ready)
            // gta3.img is not fetched again on retry (one request in total); launcher.apk has
            // three failed requests plus one that succeeds.
            assertEquals(1, mirror.requestCount("models/gta3.img"))
            assertEquals(4, mirror.requestCount("launcher.apk"))
            // Progress restarts with the bytes left: launcher.apk alone.
            assertTrue(launcher.scripts.last { "app/setProgress'" in it }.contains("sizeByte: 80, progressByte: 80"))
        }
    }
}
