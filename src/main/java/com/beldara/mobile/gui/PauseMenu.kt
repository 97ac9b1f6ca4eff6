/*
 * Connects the pause-menu page to native code: onEvent turns item clicks into native calls or a
 * switch to the settings page, and toggle shows or hides the menu through store dispatches.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity
import org.json.JSONObject

class PauseMenu {
    companion object {
        private var instance: PauseMenu? = null
        @JvmStatic fun getInstance(): PauseMenu {
            if (instance == null) instance = PauseMenu()
            return instance!!
        }
    }

    init {
        instance = this
        PauseMenuInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // Parsed before the event name is checked, so every event needs valid JSON, and getString
        // throws when value is missing.
        val json = JSONObject(jsonData)

        when (event) {
            "click_pause_menu_item" -> {
                val value = json.getString("value")
                if (value == "Map") clickMap()
                else if (value == "Exit") clickExit()
                else if (value == "Settings") {
                    NvEventQueueActivity.SendBrowserEvent("location.hash = '#/settings'")
                    NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/show')")
                }
                else if (value == "Resume") clickResume()
            }
        }
    }

    fun toggle(toggle: Boolean) {
        if (toggle) {
            NvEventQueueActivity.SendBrowserEvent("location.hash = '#/pause-menu';window.store.dispatch('pauseMenu/show');")
        } else {
            NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('pauseMenu/hide')")
        }
    }

    private external fun PauseMenuInit()

    private external fun clickMap()

    private external fun clickResume()

    private external fun clickExit()
}
