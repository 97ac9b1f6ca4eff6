/*
 * Checks the bridge between the game's web page and the native engine in both directions. In the
 * first test, page events sent through GameDriver must lead to engine calls, which EngineCalls
 * records as strings and hands back from a mark. In the second, calls on GUI singletons such as
 * Hud and MainMenu must produce scripts for the page, which the driver collects after idle. Touch
 * input is also checked: a touch reaches the engine unless the main menu is visible or the touch
 * falls inside the chat area the page last reported.
 */
package com.beldara.mobile

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import com.beldara.GameDriver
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
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameEventsTest {
    /**
     * Takes a mark, sends the events in order, and returns only the engine calls recorded since
     * then, so calls from setup or earlier steps are left out.
     */
    private fun GameDriver.callsOf(vararg events: Pair<String, String>): List<String> {
        val mark = com.beldara.EngineCalls.mark()
        events.forEach { (event, json) -> send(event, json) }
        return com.beldara.EngineCalls.since(mark)
    }

    /**
     * Dispatches one ACTION_DOWN at the given pixel and returns the engine calls it caused; an
     * empty list means the touch was kept from the engine.
     */
    private fun GameDriver.touch(x: Float, y: Float): List<String> {
        val mark = com.beldara.EngineCalls.mark()
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
        return com.beldara.EngineCalls.since(mark)
    }

    @Test
    fun pageEventsReachTheirNativeCalls() {
        GameDriver().use { game ->
            val metrics = game.activity.resources.displayMetrics
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            // Calls follow the events in order, but not one for one. The /uimem chat command gives
            // no call. One button rect becomes three hudButtonsRect calls, with zeros for the
            // slots not given. The radar size is sent in pixels and then as fractions with three
            // decimals, so a tenth of the width and height becomes 0.100.
            assertEquals(listOf("sendWebChatMessage cff0e8e2e5f2", "chatInputState 1", "hudKey 2 1", "clickSpedometerVehicleMenu",
                "hudButtonsRect 0 1 2 3 4", "hudButtonsRect 1 0 0 0 0", "hudButtonsRect 2 0 0 0 0",
                "SetRadarBgPos 0.0 0.0 ${w / 10}.0 ${h / 10}.0", "nativeSetRadarPos 0.000 0.000 0.100 0.100"),
                game.callsOf("chat_send_message" to "{\"text\":\"Привет\"}", "chat_send_message" to "{\"text\":\" /uimem \"}",
                    "chat_input_state" to "{\"opened\":true}", "hud_key" to "{\"index\":2,\"pressed\":true}",
                    "click_speedometer_trunk" to "{}",
                    "changedHudButtonsDimensions" to "{\"rects\":[{\"x\":1,\"y\":2,\"width\":3,\"height\":4}]}",
                    "changedHudRadarDimensions" to "{\"x\":0,\"y\":0,\"width\":${w / 10},\"height\":${h / 10}}"))

            // Spawn names map to fixed indices (car-home 3, bus-station 1, exit 0); the unknown
            // boat gives no call.
            assertEquals(listOf("SelectSpawnClick 3", "SelectSpawnClick 1", "SelectSpawnClick 0", "clickBack"),
                game.callsOf("click_select_spawn" to "{\"value\":\"car-home\"}", "click_select_spawn" to "{\"value\":\"bus-station\"}",
                    "click_select_spawn" to "{\"value\":\"exit\"}", "click_select_spawn" to "{\"value\":\"boat\"}",
                    "click_spawn_back" to "{}"))

            // Checkbox and range events each give a tab call and then a .value call with id and
            // value, where true becomes 1. main_menu_local gives its key and then a value of -1.
            // click_main_menu_exit arrives as a JSON action with event 5.
            assertEquals(listOf("changeCheckbox graphics", "changeCheckbox.value 3 1", "changeRange sound", "changeRange.value 1 40",
                "clickMap", "clickResume", "clickItem 17", "selectWeaponType rifle", "clickClaimReward 5", "clickBuyVip gold",
                "requestLayout", "saveLayout [{\"id\":1}]", "sendAction {\"event\":5}", "localAction hud", "localAction.value -1",
                "clickSignin secret", "signupCheckValue nickname Ivan_Petrov", "clickRecoveryMail a@b.c", "clickRecoveryVk"),
                game.callsOf("click_settings_checkbox" to "{\"tab\":\"graphics\",\"id\":3,\"value\":true}",
                    "click_settings_range" to "{\"tab\":\"sound\",\"id\":1,\"value\":40}",
                    "click_pause_menu_item" to "{\"value\":\"Map\"}", "click_pause_menu_item" to "{\"value\":\"Resume\"}",
                    "click_inventory_item" to "{\"value\":\"17\"}", "click_inventory_weapon_type" to "{\"value\":\"rifle\"}",
                    "click_quest_claim_reward" to "{\"value\":5}", "click_donat_buy_vip" to "{\"value\":\"gold\"}",
                    "controls_editor_request" to "{}", "controls_editor_save" to "[{\"id\":1}]",
                    "click_main_menu_exit" to "{}", "main_menu_local" to "{\"key\":\"hud\"}",
                    "click_auth_signin" to "{\"password\":\"secret\"}",
                    "signiup_checkvalue" to "{\"field\":\"nickname\",\"value\":\"Ivan_Petrov\"}",
                    "click_recovery_mail" to "{\"value\":\"a@b.c\"}", "click_recovery_vk" to "{}"))

            // Only a known page name opens an external view; a full address passed as page opens
            // nothing.
            game.send("main_menu_external", "{\"page\":\"case\"}")
            val intent = shadowOf(game.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://project.example/case", intent.dataString)
            game.send("main_menu_external", "{\"page\":\"https://evil.example\"}")
            assertNull(shadowOf(game.activity).nextStartedActivity)

            // A plain touch reaches the engine with its coordinates; while the main menu is
            // visible, none does.
            assertEquals(listOf("touchEvent 0 0 50 60"), game.touch(50f, 60f))
            game.send("main_menu_visible", "{\"value\":true}")
            assertEquals(emptyList<String>(), game.touch(50f, 60f))
            game.send("main_menu_visible", "{\"value\":false}")
            // The chat area spans x 40 to 140 and y 50 to 100, so a touch at 50,60 falls inside
            // and is held back, while 150,60 lies to its right and passes.
            game.send("changedHudChatDimensions", "{\"x\":40,\"y\":50,\"width\":100,\"height\":50}")
            assertEquals(emptyList<String>(), game.touch(50f, 60f))
            assertEquals(listOf("touchEvent 0 0 150 60"), game.touch(150f, 60f))
            // Sets the chat area back to zero size before the driver is closed.
            game.send("changedHudChatDimensions", "{\"x\":0,\"y\":0,\"width\":0,\"height\":0}")
        }
    }

    @Test
    fun engineCallsReachThePageAsScripts() {
        GameDriver().use { game ->
            val before = game.scripts.size
            Hud.getInstance().apply {
                // Each call yields scripts in call order, and the fixed indices below depend on
                // it: show is 0, updateBars 3 and updateAmmo 4, whose payload carries image 31,
                // current 30 and max 120.
                show(); updateMoney(1500); updateWanted(2); updateBars(90, 50, 70); updateAmmo(31, 120, 30, true)
                updateServerStats("Beldara #1", 40, 12, 1); updateSpeedometer("{\"speed\":60}"); updateGiftTimer(30)
                // Quotes inside the message are escaped in the JSON payload of the dispatched
                // script.
                addWebChatMessage("hi \"you\"", "#ff0", "Ivan")
            }
            MainMenu.getInstance().apply { setState("{\"tab\":1}"); showCarpass("{}"); open(); openHelpRules() }
            // toggle(true) sends the route change and the show dispatch together as a single
            // script.
            PauseMenu.getInstance().apply { toggle(true); toggle(false) }
            Settings.getInstance().apply { toggle(true); setCheckbox("graphics", 3, true); setListActiveItem("graphics", 4, 2); setRangeCurrent("sound", 1, 40); setSettings("[]") }
            Spawn.getInstance().apply { open(); setItems(true, false, false, false, false, true, false); close() }
            Quests.getInstance().apply { open(); setQuests("[]"); setCurrentQuest("{\"id\":5}"); clearCurrentQuest() }
            Inventory.getInstance().apply { open(); openItems(); openWeaponSkins(); setItems("[]"); setWeapons("[]"); setSelectedWeaponType("rifle"); clearSelectedWeaponType() }
            Donat.getInstance().apply { openMain(); openLicense(); openTrade(); openVip(); openVipDetail(); setVipList("[]"); setVipPreview("gold", 100, 150); clearVipPreview() }
            ControlsEditor.getInstance().setLayout("[{\"id\":1}]")
            // Lets posted work finish, so every script is collected before counting.
            game.idle()
            val sent = game.scripts.drop(before)
            // Any script added or dropped by the calls above shifts the fixed indices asserted
            // below.
            assertEquals(44, sent.size)
            assertEquals("location.hash = '#/hud'", sent[0])
            assertEquals("window.store.dispatch('hud/setStats', { health: 90, armor: 50, satiety: 70 })", sent[3])
            assertEquals("window.store.dispatch('hud/setWeapon', { image: 31, ammo: { current: 30, max: 120 } })", sent[4])
            assertEquals("window.store.dispatch('hud/addChatMessage', {\"text\":\"hi \\\"you\\\"\",\"color\":\"#ff0\",\"sender\":\"Ivan\"})", sent[8])
            assertEquals("location.hash = '#/main-menu/help/rules'", sent[12])
            assertEquals("location.hash = '#/pause-menu';window.store.dispatch('pauseMenu/show');", sent[13])
            assertEquals("window.store.dispatch('settings/updateSetting', { tab: 'graphics', settingId: 4, setting: { activeItemId: 2 } })", sent[18])
            // After these calls, the activity has asked for landscape orientation.
            assertEquals(game.activity.requestedOrientation, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            assertEquals("window.store.dispatch('donat/setVipPreview', { type: \"gold\", price: 100, oldPrice: 150 })", sent[41])
            assertEquals("window.store.dispatch('controlsEditor/setNativeItems', [{\"id\":1}])", sent.last())
        }
    }
}
