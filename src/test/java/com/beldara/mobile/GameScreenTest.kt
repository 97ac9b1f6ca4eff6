/*
 * Starts the game screen under Robolectric through GameDriver and checks what one start leaves
 * behind. It checks the engine calls recorded in order, which views the layout shows or hides, and
 * the page the web view loads and how its client serves it. The GUI singletons are reset before
 * the driver is built, so each of them is created again during that start.
 */
package com.beldara.mobile

import android.view.SurfaceView
import android.view.View
import com.beldara.GameDriver
import com.beldara.mobile.gui.AuthReg
import com.beldara.mobile.gui.ControlsEditor
import com.beldara.mobile.gui.Donat
import com.beldara.mobile.gui.Hud
import com.beldara.mobile.gui.Inventory
import com.beldara.mobile.gui.MainMenu
import com.beldara.mobile.gui.PauseMenu
import com.beldara.mobile.gui.Quests
import com.beldara.mobile.gui.Settings
import com.beldara.mobile.gui.Spawn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @Test
    fun screenHostsTheEngineLoadingScreenDialogAndPage() {
        // The GUI classes are process-wide singletons: forget them so this start creates each one.
        for (gui in listOf(Hud::class, AuthReg::class, Spawn::class, PauseMenu::class, Settings::class, ControlsEditor::class,
                MainMenu::class, Quests::class, Inventory::class, Donat::class)) {
            // Each GUI class keeps its singleton in a static field named instance. Setting it to
            // null through reflection (the receiver is null because the field is static) makes the
            // screen's start create every one again, and the Init calls below are expected from
            // those creations.
            gui.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // use closes the driver when the block ends, even if an assertion fails, so the next test
        // starts a screen of its own.
        GameDriver().use { game ->
            val calls = game.calls()
            // The very first engine call must be initSAMP with 144.0. The init calls after it are
            // checked only for presence, not for order.
            assertEquals("initSAMP 144.0", calls.first())
            for (init in listOf("HudInit", "AuthRegInit", "SpawnInit", "PauseMenuInit", "SettingsInit", "ControlsEditorInit",
                    "MainMenuInit", "QuestsInit", "InventoryInit", "DonatInit", "Dialog.init")) {
                // The init name doubles as the failure message, so a missing call is reported by
                // its name.
                assertTrue(init, init in calls)
            }
            val activity = game.activity
            assertNotNull(activity.findViewById<SurfaceView>(R.id.main_sv))
            // Right after start the loading screen is visible and the dialog root is hidden until
            // a dialog is shown.
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadscreen_main_layout).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.sd_dialog_main).visibility)
            assertEquals("https://appassets.androidplatform.net/assets/cef/index.html", shadowOf(game.cef).lastLoadedUrl)

            val client = shadowOf(game.cef).webViewClient
            // The page is served by the client intercepting the request; !! fails the test if the
            // client returns no response for that address.
            val page = client.shouldInterceptRequest(game.cef, "https://appassets.androidplatform.net/assets/cef/index.html")!!
            assertEquals(200, page.statusCode)
            assertEquals("text/html", page.mimeType)
            // The response forbids caching, so each load reads the bundled asset again.
            assertEquals("no-cache, no-store, must-revalidate", page.responseHeaders["Cache-Control"])
            // Only a marker string in the body is checked, not the whole page.
            assertTrue(page.data.readBytes().decodeToString().contains("window.store"))
            // A request for any other host gets a null response, which leaves it to the web view's
            // own loading.
            assertEquals(null, client.shouldInterceptRequest(game.cef, "https://example.org/x.js"))
        }
    }
}
