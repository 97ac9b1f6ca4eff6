/*
 * Links the web inventory pages with native code. onEvent parses each browser event and passes its
 * "value" string to the matching native item or weapon function. The open methods switch the page
 * by hash. The setters push data into the store, with items going to the inventory module and
 * weapons and the selected weapon type going to the weapon module. Creating the first instance
 * registers it natively through the init block.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity

import org.json.JSONObject

class Inventory {
    companion object {
        private var instance: Inventory? = null

        @JvmStatic
        fun getInstance(): Inventory {
            if (instance == null) instance = Inventory()
            return instance!!
        }
    }

    private external fun InventoryInit()
    private external fun clickItem(id: String)
    private external fun clickUseItem(id: String)
    private external fun selectWeaponType(type: String)
    private external fun clickWeapon(id: String)

    init {
        instance = this
        InventoryInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // Parsing happens before the event is matched, so invalid JSON throws for any event.
        val json = JSONObject(jsonData)
        when(event) {
            "click_inventory_use_item" -> {
                // Each branch uses getString, so a payload without "value" throws and makes no
                // native call.
                clickUseItem(json.getString("value"))
            }
            "click_inventory_item" -> {
                clickItem(json.getString("value"))
            }
            "click_inventory_weapon" -> {
                clickWeapon(json.getString("value"))
            }
            "click_inventory_weapon_type" -> {
                selectWeaponType(json.getString("value"))
            }
        }
    }

    fun open() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/inventory'")
    }

    fun openItems() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/inventory/items'")
    }

    fun openWeaponSkins() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/inventory/weapon-skins'")
    }

    fun setItems(itemsJson: String) {
        // The items and weapons JSON is inserted unescaped, so it must be a valid literal.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('inventory/setItems', $itemsJson)")
    }

    fun setWeapons(weaponsJson: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('weapon/setWeapons', $weaponsJson)")
    }

    fun setSelectedWeaponType(type: String) {
        // quote turns the type into an escaped string literal for the dispatch.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('weapon/setSelectedType', ${JSONObject.quote(type)})")
    }

    fun clearSelectedWeaponType() {
        // Sending null to the same action clears the selected type.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('weapon/setSelectedType', null)")
    }
}
