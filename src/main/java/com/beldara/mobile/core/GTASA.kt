package com.beldara.mobile.core

import com.nvidia.devtech.NvEventQueueActivity

/**
 * The game activity's base: loads the engine's native library before any native call.
 */
open class GTASA : NvEventQueueActivity() {
    companion object {
        init {
            System.loadLibrary("GTASA")
        }
    }
}
