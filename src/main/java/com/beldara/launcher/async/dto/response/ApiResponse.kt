/*
 * Envelope for API replies: ok reports success and data carries the payload, mapped by Gson.
 */
package com.beldara.launcher.async.dto.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApiResponse<T>(
    @Expose
    @SerializedName("ok") val ok: Boolean,

    @Expose
    @SerializedName("data") val data: T
)
