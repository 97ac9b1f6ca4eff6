/*
 * Checks that MainActivity still loads its page from the app assets when every resource mirror and
 * every monitoring URL points at a closed port, so failed startup requests do not keep the page
 * from showing.
 */
package com.beldara.launcher

import com.beldara.closedPortUrl
import com.beldara.launcher.config.Config
import com.beldara.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherStartTest {
    @Test
    fun pageLoadsOnceEveryRequestHasFailed() {
        val closed = closedPortUrl()
        Config.RESOURCE_MIRRORS.indices.forEach { Config.RESOURCE_MIRRORS[it] = closed }
        Config.MONITORING_INFO_URLS.indices.forEach { Config.MONITORING_INFO_URLS[it] = "${closed}servers" }

        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = controller.get().binding.launcherWebView
            // Polls until the WebView has been given a URL, since the test expects the load only
            // after the failing requests are done.
            waitUntil { shadowOf(webView).lastLoadedUrl != null }
            assertEquals("file:///android_asset/launcher.html", shadowOf(webView).lastLoadedUrl)
        }
    }
}
