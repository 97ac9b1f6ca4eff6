/*
 * Links the Donat web pages with native code. onEvent parses each browser event's JSON and passes
 * its "value" string to the native select or buy function. The open methods switch the page by
 * setting the location hash. The set and clear methods push VIP data into the donat store module.
 * Creating the first instance registers it natively through the init block.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity

import org.json.JSONObject

class Donat {
    companion object {
        private var instance: Donat? = null

        @JvmStatic
        fun getInstance(): Donat {
            if (instance == null) instance = Donat()
            return instance!!
        }
    }

    private external fun DonatInit()
    private external fun clickSelectVip(type: String)
    private external fun clickBuyVip(type: String)

    init {
        instance = this
        DonatInit()
    }

    fun onEvent(event: String, jsonData: String) {
        // The payload is parsed before the event name is checked, so malformed JSON throws even
        // for events that are then ignored.
        val json = JSONObject(jsonData)
        when (event) {
            "click_donat_buy_vip" -> {
                // getString throws if "value" is missing, so no native call is made for that
                // event.
                val vipType = json.getString("value")
                clickBuyVip(vipType)
            }
            "click_donat_select_vip" -> {
                val vipType = json.getString("value")
                clickSelectVip(vipType)
            }
        }
    }

    fun openMain() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/donat-main'")
    }

    fun openLicense() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/donat-license'")
    }

    fun openTrade() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/donat-trade'")
    }

    fun openVip() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/donat-vip'")
    }

    fun openVipDetail() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/vip-detail'")
    }

    fun setVipList(vipListJson: String) {
        // The list JSON is inserted unescaped and must be a valid literal.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('donat/setVipList', $vipListJson)")
    }

    fun setVipPreview(type: String, price: Int, oldPrice: Int) {
        // quote escapes the type into a string literal, while the numbers are inserted raw. For
        // example, type gold with price 100 and oldPrice 150 yields { type: "gold", price: 100,
        // oldPrice: 150 }.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('donat/setVipPreview', { type: ${JSONObject.quote(type)}, price: $price, oldPrice: $oldPrice })")
    }

    fun clearVipPreview() {
        // A null value goes to the same store action and clears the preview.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('donat/setVipPreview', null)")
    }
}
