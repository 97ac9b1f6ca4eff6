/*
 * Links the web controls-editor screen with native code. Browser events arrive in onEvent, which
 * either moves the page by hash or calls the native request and save functions. Native code
 * answers a layout request by calling setLayout, which hands the layout to the web store. Building
 * the instance registers it natively through the init block.
 */
package com.beldara.mobile.gui

import com.nvidia.devtech.NvEventQueueActivity

class ControlsEditor {
    companion object {
        private var instance: ControlsEditor? = null

        @JvmStatic
        fun getInstance(): ControlsEditor {
            // Lazily creates the object; the init block also stores itself in instance, so both
            // paths end up holding the same object.
            if (instance == null) instance = ControlsEditor()
            return instance!!
        }
    }

    private external fun ControlsEditorInit()
    private external fun requestLayout()
    private external fun saveLayout(layout: String)

    init {
        instance = this
        ControlsEditorInit()
    }

    fun onEvent(event: String, jsonData: String) {
        when (event) {
            "click_settings_controls_editor" -> {
                NvEventQueueActivity.SendBrowserEvent("location.hash = '#/controls-editor'")
            }
            "controls_editor_request" -> requestLayout()
            "controls_editor_save" -> saveLayout(jsonData)
            "controls_editor_close" -> {
                NvEventQueueActivity.SendBrowserEvent("location.hash = '#/settings'")
                NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('settings/show')")
            }
        }
    }

    fun setLayout(json: String) {
        // The json text is placed into the script unchanged, so it must already be a valid
        // JavaScript literal, or the dispatch fails in the page.
        NvEventQueueActivity.SendBrowserEvent("window.store.dispatch('controlsEditor/setNativeItems', $json)")
    }
}
