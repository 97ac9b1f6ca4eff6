/*
 * Links the web HUD with native game code. onEvent turns browser events into native calls and
 * stores the layout rectangles that the page reports. The static hit tests read those stored
 * rectangles so touch code can tell whether a point lies over the chat or the gun editor. The
 * update methods go the other way: they format game state as store dispatch scripts for the page.
 * Constructing the instance registers it natively through HudInit.
 */
package com.beldara.mobile.gui

import android.graphics.Rect
import android.util.Log

import com.beldara.mobile.gui.cefview.UiTelemetry
import com.beldara.mobile.gui.util.Utils
import com.nvidia.devtech.NvEventQueueActivity

import org.json.JSONException
import org.json.JSONObject

class Hud {
    companion object {
        private var instance: Hud? = null
        /**
         * Pixel bounds of the web chat and gun editor. They stay empty until the matching
         * dimension events arrive.
         */
        private val chatRect = Rect()
        private val gunEditorRect = Rect()

        @JvmStatic
        fun getInstance(): Hud {
            if (instance == null) instance = Hud()
            return instance!!
        }

        @JvmStatic
        fun isInChatArea(x: Float, y: Float): Boolean {
            // The isEmpty check makes the test false before any layout is reported, or when the
            // width or height is zero. Coordinates are truncated to ints, and Rect excludes its
            // right and bottom edges. With a rect of (10,20,110,70), the point (109.9,69.5) is
            // inside, but x=110 is outside.
            return !chatRect.isEmpty && chatRect.contains(x.toInt(), y.toInt())
        }

        @JvmStatic
        fun isInGunEditor(x: Float, y: Float): Boolean {
            return !gunEditorRect.isEmpty && gunEditorRect.contains(x.toInt(), y.toInt())
        }
    }

    init {
        instance = this
        HudInit()
    }

    private external fun HudInit()
    private external fun chatInputState(opened: Boolean)
    private external fun sendWebChatMessage(message: ByteArray)
    private external fun clickSpedometerEngine()
    private external fun clickSpedometerLights()
    private external fun clickSpedometerLock()
    private external fun clickSpedometerLimit()
    private external fun changeWeapon()
    private external fun hudVoice(state: Int)
    private external fun hudKey(type: Int, pressed: Boolean)
    private external fun hudButtonsRect(type: Int, x: Int, y: Int, width: Int, height: Int)
    private external fun clickVoice()
    private external fun clickBilet()
    private external fun clickInventory()
    private external fun clickMenu()
    private external fun clickSpedometerVehicleMenu()
    private external fun nativeSetRadarPos(x1: Float, y1: Float, width: Float, height: Float)
    private external fun SetRadarBgPos(x1: Float, y1: Float, x2: Float, y2: Float)

    fun onEvent(event: String, jsonData: String) {
        val json = JSONObject(jsonData)
        when (event) {
            "chat_send_message" -> {
                val message = json.getString("text")
                // The trimmed text is compared so that surrounding spaces still match the
                // telemetry command. The return means that command is never sent as chat.
                if (message.trim() == UiTelemetry.RELEASE_COMMAND) {
                    UiTelemetry.measureWebViewRelease()
                    return
                }
                if (message.isNotBlank()) {
                    // Blank messages are dropped. The text is encoded as windows-1251 bytes before
                    // it is passed to native code.
                    val bytes = message.toByteArray(charset("windows-1251"))
                    Log.i("CLIENT", "[NET] chat web event bytes=${bytes.size}")
                    sendWebChatMessage(bytes)
                }
            }
            "chat_input_state" -> chatInputState(json.optBoolean("opened"))
            "hud_voice" -> hudVoice(json.optInt("type"))
            "hud_key" -> hudKey(json.optInt("index"), json.optBoolean("pressed"))
            "click_speedometer_engine" -> clickSpedometerEngine()
            "click_speedometer_lights" -> clickSpedometerLights()
            "click_speedometer_hood",
            "click_speedometer_trunk" -> clickSpedometerVehicleMenu()
            "click_speedometer_lock" -> clickSpedometerLock()
            "click_speedometer_limit" -> clickSpedometerLimit()
            "click_voice_button" -> clickVoice()
            "click_bilet_button" -> clickBilet()
            "click_inventory_button" -> clickInventory()
            "click_menu_button" -> clickMenu()
            "click_change_weapon" -> changeWeapon()
            "changedHudButtonsDimensions" -> {
                val rects = json.optJSONArray("rects")
                // Exactly three slots are always reported. A missing array or entry sends an
                // all-zero rect for that index. A present entry that lacks a field makes getInt
                // throw.
                for (i in 0 until 3) {
                    val rect = rects?.optJSONObject(i)
                    if (rect == null) {
                        hudButtonsRect(i, 0, 0, 0, 0)
                    } else {
                        hudButtonsRect(
                            i,
                            rect.getInt("x"),
                            rect.getInt("y"),
                            rect.getInt("width"),
                            rect.getInt("height")
                        )
                    }
                }
            }
            "changedHudChatDimensions" -> {
                val x = json.getInt("x")
                val y = json.getInt("y")
                val width = json.getInt("width")
                val height = json.getInt("height")

                // The reported origin and size are converted to corners. For example, x=10, y=20,
                // width=100, height=50 gives (10,20,110,70).
                chatRect.set(x, y, x + width, y + height)
            }
            "changedGunEditorDimensions" -> {
                val x = json.getInt("x")
                val y = json.getInt("y")
                val width = json.getInt("width")
                val height = json.getInt("height")

                gunEditorRect.set(x, y, x + width, y + height)
            }
            "changedHudRadarDimensions" -> {
                val x = json.getInt("x").toFloat()
                val y = json.getInt("y").toFloat()
                val width = json.getInt("width").toFloat()
                val height = json.getInt("height").toFloat()

                // The background position takes pixel corners, while nativeSetRadarPos below takes
                // origin and size as screen fractions.
                SetRadarBgPos(x, y, x + width, y + height)

                // Native side expects the radar rect as fractions of the screen size
                val (screenWidth, screenHeight) = Utils.getScreenSize()

                // For example, x=1800 and width=96 on a 1920-pixel-wide screen give 0.9375 and
                // 0.05.
                nativeSetRadarPos(
                    x / screenWidth.toFloat(),
                    y / screenHeight.toFloat(),
                    width / screenWidth.toFloat(),
                    height / screenHeight.toFloat()
                )
            }
        }
    }

    fun show() {
        NvEventQueueActivity.SendBrowserEvent("location.hash = '#/hud'")
    }

    fun updateMoney(money: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/setMoney', { value: $money })")
    }

    fun updateWanted(wantedLVL: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/setWantedLevel', { value: $wantedLVL })")
    }

    fun updateBars(health: Int, armour: Int, hunger: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/setStats', { health: $health, armor: $armour, satiety: $hunger })")
    }

    fun updateAmmo(weaponid: Int, ammo: Int, ammoclip: Int, showAmmo: Boolean) {
        NvEventQueueActivity.SendBrowserEvent(
            "window.store.dispatch('hud/setWeapon', { image: $weaponid, ammo: ${
                if (showAmmo) "{ current: $ammoclip, max: $ammo }" else "null"
            } })"
        )
    }

    fun updateServerStats(name: String, ping: Int, online: Int, id: Int) {
        NvEventQueueActivity.SendBrowserEvent(
            "window.store.dispatch('hud/setServerStats', { name: ${JSONObject.quote(name)}, ping: $ping, online: $online, id: $id })"
        )
    }

    fun updateSpeedometer(json: String) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/setSpeedometer', $json)")
    }

    fun updateGiftTimer(time: Int) {
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/setGiftSecondsLeft', { value: $time })")
    }

    /**
     * The shorter overloads default the colour to "#fff" and the sender to an empty string.
     */
    @Throws(JSONException::class)
    fun addWebChatMessage(text: String) = addWebChatMessage(text, "#fff", "")

    @Throws(JSONException::class)
    fun addWebChatMessage(text: String, color: String) = addWebChatMessage(text, color, "")

    @Throws(JSONException::class)
    fun addWebChatMessage(text: String, color: String, sender: String) {
        // Building the payload with JSONObject escapes the text. Its string form is then inserted
        // as an object literal.
        val message = JSONObject()
            .put("text", text)
            .put("color", color)
            .put("sender", sender)

        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('hud/addChatMessage', $message)")
    }

    fun ShowNotification(type: Int, title: String?, text: String?, firstButtonText: String?, secondButtonText: String?, time: Int) {
        // Display is posted to the activity's UI thread, so this method can be called from any
        // thread.
        NvEventQueueActivity.getInstance().runOnUiThread {
            Notification.newInstance().show(type, title, text, firstButtonText, secondButtonText, time)
        }
    }
}
