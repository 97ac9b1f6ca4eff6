/*
 * Gson-mapped monitoring entry: an id, two name fields and an online count. The text fields may be
 * null.
 */
package com.beldara.launcher.async.dto.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Servers(
    @Expose @SerializedName("serverID") val serverID: String?,
    @Expose @SerializedName("dopname") val dopname: String?,
    @Expose @SerializedName("name") val name: String?,
    @Expose @SerializedName("online") val online: Int
)
