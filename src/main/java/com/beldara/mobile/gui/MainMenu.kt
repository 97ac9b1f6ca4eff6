/*
 * Bridges the main-menu web page and native code. onEvent takes named events with a JSON payload
 * from the page and forwards most of them to native functions. The setters and navigation helpers
 * push state and route changes back to the page as script strings through
 * NvEventQueueActivity.SendBrowserEvent. Construction registers with native code via MainMenuInit,
 * so the native library must already be loaded.
 */
package com.beldara.mobile.gui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.nvidia.devtech.NvEventQueueActivity
import org.json.JSONObject

class MainMenu {
    companion object {
        private var instance: MainMenu? = null

        /**
         * Creates the shared instance on the first call; the init block also stores itself, so a
         * direct constructor call replaces what this returns.
         */
        @JvmStatic
        fun getInstance(): MainMenu {
            if (instance == null) instance = MainMenu()
            return instance!!
        }
    }

    init {
        instance = this
        MainMenuInit()
    }

    /**
     * Unknown event names are ignored, and JSON is parsed only in the branches that read it, so
     * other events accept any payload.
     */
    fun onEvent(event: String, jsonData: String) {
        when (event) {
            "main_menu_ready" -> {
                requestState()
            }
            "main_menu_action" -> {
                sendAction(jsonData)
            }
            "main_menu_local" -> {
                val json = JSONObject(jsonData)
                // A missing key becomes an empty string and a missing value becomes -1, e.g.
                // {"key":"a"} calls localAction("a", -1).
                localAction(json.optString("key"), json.optInt("value", -1))
            }
            "click_main_menu_exit" -> {
                sendAction("{\"event\":5}")
            }
            "click_main_menu_admin" -> {
                sendAction("{\"event\":17,\"index\":10}")
                navigate("/main-menu/administration")
            }
            "main_menu_external" -> {
                val json = JSONObject(jsonData)
                val page = json.optString("page")
                // Only these two page names open a browser; any other or absent page returns with
                // no action.
                if (page != "case" && page != "donate") return
                val activity = NvEventQueueActivity.getInstance()
                val url = "https://project.example/$page"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Thrown when no installed app handles the view intent; a short toast is shown
                // instead.
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, "Не найден браузер для открытия страницы", Toast.LENGTH_SHORT).show()
                }
            }
            "main_menu_visible" -> {
                val json = JSONObject(jsonData)
                // optBoolean gives false when value is absent, so such a payload unblocks game
                // touches.
                NvEventQueueActivity.setBlockGameTouches(json.optBoolean("value"))
            }
        }
    }

    private external fun MainMenuInit()
    private external fun sendAction(json: String)
    private external fun localAction(key: String, value: Int)
    private external fun requestState()

    /**
     * The argument is spliced in unquoted, so it must be a valid script literal; the optional call
     * skips dispatch when window.store is undefined.
     */
    fun setState(json: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store?.dispatch('mainMenu/setState', $json)")
    }

    fun showCarpass(json: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store?.dispatch('carpass/show', $json)")
    }

    fun open() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/main-menu/statistic'")
    }

    /**
     * The path goes after '#', so callers pass a leading slash, e.g. "/main-menu/help" becomes
     * '#/main-menu/help'.
     */
    fun navigate(path: String) {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#$path'")
    }

    fun openStatistic() { navigate("/main-menu/statistic") }
    fun openDonat() { navigate("/main-menu/donat") }
    fun openPersonalization() { navigate("/main-menu/personalization") }
    fun openHelp() { navigate("/main-menu/help") }
    fun openAnimation() { navigate("/main-menu/animation") }
    fun openQuests() { navigate("/main-menu/quests") }
    fun openGift() { navigate("/main-menu/gift") }
    fun openPersonalThing() { navigate("/main-menu/personal-thing") }
    fun openInventory() { navigate("/main-menu/inventory") }
    fun openClothes() { navigate("/main-menu/clothes") }
    fun openPromocode() { navigate("/main-menu/promocode") }
    fun openAuction() { navigate("/main-menu/auction") }
    fun openSecurity() { navigate("/main-menu/security") }
    fun openPersonalizationVoice() { navigate("/main-menu/personalization/voice") }
    fun openPersonalizationWeather() { navigate("/main-menu/personalization/weather") }
    fun openHelpSendQuestion() { navigate("/main-menu/help/send-question") }
    fun openHelpHelperList() { navigate("/main-menu/help/helper-list") }
    fun openHelpRules() { navigate("/main-menu/help/rules") }
    fun openHelpCommands() { navigate("/main-menu/help/commands") }
}
