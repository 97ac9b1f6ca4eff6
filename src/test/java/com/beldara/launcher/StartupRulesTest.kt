/*
 * Checks how startup picks mirrors and what it falls back on when requests fail. The file list
 * info.json and the server list come from the first URL that answers. Each URL is tried three
 * times. A list cached by CacheChecker is used when every URL fails or when a deadline passes.
 * Tests point Config entries at a path the MirrorServer does not serve, hold responses open with
 * latches, and advance the main looper's fake clock to reach deadlines.
 */
package com.beldara.launcher

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.beldara.LauncherDriver
import com.beldara.MirrorServer
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.async.dto.response.GameFileInfoDto
import com.beldara.launcher.async.dto.response.ServersList
import com.beldara.launcher.async.task.CacheChecker
import com.beldara.launcher.config.Config
import com.beldara.launcher.config.ResourceMirrors
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupRulesTest {
    private val mirror = MirrorServer().use()
    /**
     * A getter, so it follows mirror.url; requests under this path fail.
     */
    private val broken get() = "${mirror.url}nothing/"

    @After
    fun tearDown() = mirror.close()

    /**
     * Caches a one-entry list with a distinctive size of 777 bytes, so the install size shown on
     * the page reveals whether this cached list was used.
     */
    private fun cacheOneFile() = CacheChecker.setFilesList(RuntimeEnvironment.getApplication(), GameFileInfoDto().apply {
        files = listOf(FileInfo().apply { name = "data/cached.bin"; size = 777; hash = "00" })
    })

    @Test
    fun firstGoodMirrorWinsOverFailingOnes() {
        Config.RESOURCE_MIRRORS[0] = broken
        LauncherDriver().use { launcher ->
            launcher.awaitPage()
            assertEquals(mirror.url, ResourceMirrors.ordered().first())
            // A successful fetch is also written to the cache for later fallbacks.
            assertTrue(CacheChecker.hasCachedFilesList(launcher.activity))
        }
    }

    @Test
    fun everyMirrorFailingThreeTimesFallsBackToTheCachedList() {
        Config.RESOURCE_MIRRORS.indices.forEach { Config.RESOURCE_MIRRORS[it] = broken }
        cacheOneFile()
        LauncherDriver().use { launcher ->
            // Small steps of the fake clock, so the real requests finish long before the deadline.
            launcher.awaitPage(stepMs = 5).send("on_page_loaded")
            // Three attempts for each mirror, and since every entry is broken, all of them land on
            // nothing/info.json.
            assertEquals(3 * Config.RESOURCE_MIRRORS.size, mirror.requestCount("nothing/info.json"))
            assertTrue(launcher.scripts.contains("window.store.dispatch({ type: 'app/setProgressSizeByte', payload: 777 })"))
        }
    }

    @Test
    fun serversFallBackToTheNextUrlAndEndEmpty() {
        Config.MONITORING_INFO_URLS[0] = "${broken}servers"
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded")
            // The first servers URL fails, and the list still arrives from the next one.
            assertTrue(launcher.scripts.any { "Beldara #2" in it })
        }
        Config.MONITORING_INFO_URLS.indices.forEach { Config.MONITORING_INFO_URLS[it] = "${broken}servers" }
        // Counts carry over across launchers on the same server, so only the increase is compared.
        val before = mirror.requestCount("nothing/servers")
        LauncherDriver().use { launcher ->
            launcher.awaitPage().send("on_page_loaded")
            assertEquals(3 * Config.MONITORING_INFO_URLS.size, mirror.requestCount("nothing/servers") - before)
            // After every URL has failed three times, the stored server list is empty.
            assertEquals(emptyList<Any>(), ServersList.servers)
        }
    }

    @Test
    fun deadlineUsesTheCachedListOrKeepsWaiting() {
        val release = CountDownLatch(1)
        mirror.held["info.json"] = release
        LauncherDriver().use { launcher ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            assertNull(shadowOf(launcher.webView).lastLoadedUrl)
            release.countDown()
            launcher.awaitPage()
        }
        mirror.held["info.json"] = CountDownLatch(1)
        // With a cached list, 21 seconds of fake time are enough for the page to load while
        // info.json is still held; the latch is released afterwards.
        cacheOneFile()
        LauncherDriver().use { launcher ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
            launcher.awaitPage()
            mirror.held.getValue("info.json").countDown()
        }
    }
}
