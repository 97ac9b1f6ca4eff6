/*
 * Drives the spawn-selection screen: open switches to landscape and routes the page there,
 * setItems tells the page which spawn points are disabled, and onEvent maps the chosen spawn type
 * to a numeric id for native code.
 */
package com.beldara.mobile.gui

import com.beldara.mobile.core.Samp
import com.nvidia.devtech.NvEventQueueActivity
import org.json.JSONObject

class Spawn {
    companion object {
        private var instance: Spawn? = null
        @JvmStatic fun getInstance(): Spawn {
            if (instance == null) instance = Spawn()
            return instance!!
        }
    }

    init {
        instance = this
        SpawnInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // All events, including back, need a valid JSON payload because parsing comes before the
        // when.
        val json = JSONObject(jsonData)

        when (event) {
            "click_spawn_back" -> {
                clickBack()
            }
            "click_select_spawn" -> {
                val value = json.getString("value")
                // Type strings map to native ids: exit 0, station-organization and bus-station
                // both 1, home 2, car-home 3, family-home 4, yacht 5; any other value sends
                // nothing.
                if (value == "car-home") {
                    SelectSpawnClick(3)
                } else if (value == "family-home") {
                    SelectSpawnClick(4)
                } else if (value == "home") {
                    SelectSpawnClick(2)
                } else if (value == "station-organization") {
                    SelectSpawnClick(1)
                } else if (value == "bus-station") {
                    SelectSpawnClick(1)
                } else if (value == "exit") {
                    SelectSpawnClick(0)
                } else if (value == "yacht") {
                    SelectSpawnClick(5)
                }
            }
        }
    }

    fun open() {
        Samp.rotateToLandscape()
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/spawn-select'")
    }

    fun close() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/hud'")
    }

    fun setItems(carHome: Boolean, familyHome: Boolean, home: Boolean, stationOrg: Boolean, exit: Boolean, yacht: Boolean, busStation: Boolean) {
        // Each flag is passed straight through as isDisabled, so true marks that point disabled;
        // the array order differs from the parameter order, with bus-station last.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('spawns/setItems', [ { type: 'car-home', isDisabled: $carHome }, { type: 'family-home', isDisabled: $familyHome }, { type: 'home', isDisabled: $home }, { type: 'station-organization', isDisabled: $stationOrg }, { type: 'exit', isDisabled: $exit }, { type: 'yacht', isDisabled: $yacht }, { type: 'bus-station', isDisabled: $busStation } ])")
    }

    private external fun SpawnInit()
    private external fun clickBack()
    private external fun SelectSpawnClick(id: Int)
}
