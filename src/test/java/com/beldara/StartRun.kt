/*
 * Makes two launcher starts against one local server. The first start installs files with an empty
 * nickname until the page shows 'Ready'. The second plays as a named player and waits for the
 * activity to finish. After each step it prints the page scripts received since the last print and
 * any activities started.
 */
package com.beldara

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (left out of the test run): the launcher under Robolectric against the
 * stand-in mirror, played as a person would, printing what it sent to the page and what it started.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        // use() points the mirrors and monitoring URLs at this server before any launcher starts.
        // The outer use closes the server after both runs.
        MirrorServer().use().use { mirror ->
            println("Stand-in mirror and monitoring API at ${mirror.url}")
            LauncherDriver().use { launcher ->
                val show = shower(launcher)
                launcher.awaitPage()
                println("== page loaded: ${shadowOf(launcher.webView).lastLoadedUrl}")
                launcher.send("on_page_loaded")
                show("on_page_loaded")
                launcher.send("game_button_click", "{\"nickname\":\"\"}")
                // Waits in real time, up to the timeout, until some page script contains 'Ready'.
                launcher.awaitScript("'Ready'")
                show("install game files (the launcher closes for its self-update)")
            }
            LauncherDriver().use { launcher ->
                val show = shower(launcher)
                launcher.awaitPage().send("on_page_loaded")
                show("second start, on_page_loaded")
                launcher.send("game_button_click", "{\"nickname\":\"Test_Player\"}")
                waitUntil { launcher.activity.isFinishing }
                show("play as Test_Player")
            }
        }
    }

    private fun shower(launcher: LauncherDriver): (String) -> Unit {
        // shown counts the scripts already printed, so each call prints only the new ones.
        var shown = 0
        return { step ->
            println("== $step")
            launcher.scripts.drop(shown).forEach { println("  page <- $it") }
            shown = launcher.scripts.size
            // nextStartedActivity returns and removes the next started intent, and returns null
            // when none are left, which ends the sequence.
            generateSequence { shadowOf(launcher.activity).nextStartedActivity }.forEach { println("  started: ${describe(it)}") }
        }
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.action, intent.dataString, intent.component?.className).joinToString(" ")
}
