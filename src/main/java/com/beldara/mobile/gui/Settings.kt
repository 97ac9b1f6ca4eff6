/*
 * Links the settings page to native code in both directions. onEvent parses click payloads and
 * forwards the tab, setting id and new value to the matching native change function. The set
 * methods send single-setting updates or whole settings to the page store. toggle and the back
 * event only change the route or visibility.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity
import org.json.JSONObject

class Settings {
    companion object {
        private var instance: Settings? = null
        @JvmStatic fun getInstance(): Settings {
            if (instance == null) instance = Settings()
            return instance!!
        }
    }

    init {
        instance = this
        SettingsInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // Parsing runs for every event, including back, so at least {} is required; missing tab,
        // id or value fields throw.
        val json = JSONObject(jsonData)

        when (event) {
            "click_settings_checkbox" -> {
                val tab = json.getString("tab")
                val id = json.getInt("id")
                val value = json.getBoolean("value")
                changeCheckbox(tab, id, value)
            }
            "click_settings_list" -> {
                val tab = json.getString("tab")
                changeList(tab, json.getInt("id"), json.getInt("value"))
            }
            "click_settings_range" -> {
                val tab = json.getString("tab")
                changeRange(tab, json.getInt("id"), json.getInt("value"))
            }
            "click_settings_back" -> {
                // Back only changes the route to the pause menu; no hide is dispatched.
                NvEventQueueActivity.SendBrowserEvent("location.hash = '#/pause-menu'")
            }
        }
    }

    fun toggle(toggle: Boolean) {
        if (toggle) {
            // The route change goes out as its own script before the show dispatch, the same order
            // the pause menu uses.
            NvEventQueueActivity.SendBrowserEvent("location.hash = '#/settings'")
            NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/show')")
        } else {
            NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/hide')")
        }
    }

    private external fun SettingsInit()

    private external fun changeCheckbox(tab: String, id: Int, value: Boolean)

    private external fun changeList(tab: String, id: Int, value: Int)

    private external fun changeRange(tab: String, id: Int, value: Int)

    fun setCheckbox(tab: String, settingId: Int, checked: Boolean) {
        // Each update names one setting by tab and id and sends one field, e.g.
        // setCheckbox("video", 3, true) dispatches { tab: 'video', settingId: 3, setting: {
        // checked: true } }.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/updateSetting', { tab: '$tab', settingId: $settingId, setting: { checked: $checked } })")
    }

    fun setListActiveItem(tab: String, settingId: Int, activeItemId: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/updateSetting', { tab: '$tab', settingId: $settingId, setting: { activeItemId: $activeItemId } })")
    }

    fun setRangeCurrent(tab: String, settingId: Int, current: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/updateSetting', { tab: '$tab', settingId: $settingId, setting: { current: $current } })")
    }

    fun setSettings(settingsJson: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/setSettings', $settingsJson)")
    }
}
