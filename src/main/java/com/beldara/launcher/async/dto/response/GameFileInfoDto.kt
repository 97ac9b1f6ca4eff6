/*
 * Serializable listing of files and optional archives, each a FileInfo, plus a size value.
 */
package com.beldara.launcher.async.dto.response

import java.io.Serializable

class GameFileInfoDto : Serializable {
    var size: Long = 0
    var files: List<FileInfo> = ArrayList()
    var archives: List<FileInfo>? = ArrayList()

    companion object {
        private const val serialVersionUID: Long = 2
    }
}
