/*
 * Bridges events from the web page to native screen controllers. The page calls onEvent with an
 * event name and a JSON string, and the call is re-posted to the UI thread of the activity
 * singleton imported here. Inside that runnable, a switch on the name picks one controller
 * singleton and forwards both arguments to its onEvent unchanged. Names not listed match no case
 * and are dropped without any reply to the page.
 */
package com.beldara.mobile.gui.cefview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.beldara.mobile.gui.AuthReg;
import com.beldara.mobile.gui.ControlsEditor;
import com.beldara.mobile.gui.Donat;
import com.beldara.mobile.gui.Hud;
import com.beldara.mobile.gui.Inventory;
import com.beldara.mobile.gui.MainMenu;
import com.beldara.mobile.gui.PauseMenu;
import com.beldara.mobile.gui.Quests;
import com.beldara.mobile.gui.Settings;
import com.beldara.mobile.gui.Spawn;
import com.nvidia.devtech.NvEventQueueActivity;

public class JavaScriptInterface {
    Context mContext;
    JavaScriptInterface(Context c) {
        mContext = c;
    }

    /**
     * Exposed to page script as AndroidInterface.onEvent. WebView invokes it on its own bridge
     * thread rather than the UI thread, which is why the controller calls are posted through
     * runOnUiThread.
     */
    @JavascriptInterface
    public void onEvent(String event, String jsonData) {
        NvEventQueueActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // String switches compare with equals, so names are case-sensitive and must match
                // the page's text exactly.
                switch (event) {
                    // All controls-editor events go to ControlsEditor, including the click sent
                    // from the settings screen.
                    case "controls_editor_request":
                    case "controls_editor_close":
                    case "controls_editor_save":
                    case "click_settings_controls_editor":
                        ControlsEditor.getInstance().onEvent(event, jsonData);
                        break;
                    // Main menu visibility, readiness, mode choices and menu actions.
                    case "main_menu_visible":
                    case "main_menu_ready":
                    case "main_menu_external":
                    case "main_menu_local":
                    case "click_main_menu_exit":
                    case "click_main_menu_admin":
                    case "main_menu_action":
                        MainMenu.getInstance().onEvent(event, jsonData);
                        break;
                    // Hud takes the widest set: speedometer buttons, quick buttons, key and voice
                    // input, layout dimension reports from the page, weapon changes and chat
                    // input.
                    case "click_speedometer_hood":
                    case "click_speedometer_lights":
                    case "click_speedometer_engine":
                    case "click_speedometer_lock":
                    case "click_speedometer_trunk":
                    case "click_speedometer_limit":
                    case "click_menu_button":
                    case "click_inventory_button":
                    case "click_voice_button":
                    case "hud_key":
                    case "hud_voice":
                    case "changedHudRadarDimensions":
                    case "changedHudButtonsDimensions":
                    case "changedHudChatDimensions":
                    case "changedGunEditorDimensions":
                    case "click_change_weapon":
                    case "click_bilet_button":
                    case "chat_input_state":
                    case "chat_send_message":
                        Hud.getInstance().onEvent(event, jsonData);
                        break;
                    // Inventory item and weapon clicks, including use and weapon-type selection.
                    case "click_inventory_item":
                    case "click_inventory_use_item":
                    case "click_inventory_weapon":
                    case "click_inventory_weapon_type":
                        Inventory.getInstance().onEvent(event, jsonData);
                        break;
                    // Settings list, checkbox, range and back clicks; the controls-editor entry
                    // from settings is routed above instead.
                    case "click_settings_list":
                    case "click_settings_checkbox":
                    case "click_settings_range":
                    case "click_settings_back":
                        Settings.getInstance().onEvent(event, jsonData);
                        break;

                    // Sign-in, sign-up and password-recovery flows all share AuthReg; each name,
                    // signiup_checkvalue included, must match the page's spelling exactly.
                    case "click_auth_signin_method":
                    case "click_auth_signin":
                    case "click_signup_getinfo":
                    case "click_signup_skin":
                    case "click_signup_gender":
                    case "signiup_checkvalue":
                    case "click_recovery_password":
                    case "click_recovery_link":
                    case "click_recovery_code":
                    case "click_recovery_mail":
                    case "click_recovery_tg":
                    case "click_recovery_vk":
                        AuthReg.getInstance().onEvent(event, jsonData);
                        break;

                    // The pause menu receives one event for every item click.
                    case "click_pause_menu_item":
                        PauseMenu.getInstance().onEvent(event, jsonData);
                        break;
                    // Spawn selection and leaving the spawn screen.
                    case "click_select_spawn":
                    case "click_spawn_back":
                        Spawn.getInstance().onEvent(event, jsonData);
                        break;
                    // Choosing and buying a VIP tier.
                    case "click_donat_select_vip":
                    case "click_donat_buy_vip":
                        Donat.getInstance().onEvent(event, jsonData);
                        break;
                    // Quest selection, reward claims and GPS requests.
                    case "click_quest_select":
                    case "click_quest_claim_reward":
                    case "click_quest_gps":
                        Quests.getInstance().onEvent(event, jsonData);
                        break;
                }
            }
        });
    }
}
