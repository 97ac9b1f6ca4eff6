/*
 * Serializable record of one file's size, name and hash, with a fixed serialVersionUID.
 */
package com.beldara.launcher.async.dto.response

import java.io.Serializable

class FileInfo : Serializable {
    var size: Long = 0
    var name: String = ""
    var hash: String = ""

    companion object {
        private const val serialVersionUID: Long = 2
    }
}
