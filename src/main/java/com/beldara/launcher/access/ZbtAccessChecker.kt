/*
 * Decides asynchronously whether a nickname is on a remote access list. check creates a
 * PendingCheck and starts checkMirror on the first mirror. Each request's callback goes through
 * finish, which either recurses with the remaining mirrors on UNAVAILABLE or hands the result to
 * onResult. One PendingCheck is shared by every mirror attempt of a check, and its call field is
 * replaced per request, so cancel targets whichever request is in flight.
 */
package com.beldara.launcher.access

import com.beldara.launcher.config.ResourceMirrors
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Checks the access list (`zbt.json`) for a nickname, trying each resource mirror in turn.
 *
 * The file is fetched with a per-request cache-busting query parameter and
 * no-cache headers, and streamed through [JsonReader]. Every entry is validated
 * strictly as a non-empty JSON string before any comparison happens.
 */
class ZbtAccessChecker(
    private val client: OkHttpClient,
    private val logFailure: (String, Throwable?) -> Unit = { _, _ -> }
) {
    // ALLOWED and DENIED come only from a fully parsed list, while UNAVAILABLE covers network,
    // HTTP and format errors as well as cancellation.
    enum class Result { ALLOWED, DENIED, UNAVAILABLE }

    // Returned to the caller and passed back with the result, so a callback can tell which check
    // it belongs to.
    class PendingCheck {
        @Volatile private var canceled = false
        /**
         * Overwritten by each mirror attempt.
         */
        @Volatile internal var call: Call? = null

        val isCanceled: Boolean get() = canceled

        /**
         * The flag is set before the call is canceled, so an attempt that assigns its call
         * afterwards still sees the flag in checkMirror or finish.
         */
        fun cancel() {
            canceled = true
            call?.cancel()
        }
    }

    // Returns at once, and the result arrives later on an OkHttp callback thread.
    fun check(nickname: String, onResult: (PendingCheck, Result) -> Unit): PendingCheck {
        val pending = PendingCheck()
        checkMirror(pending, nickname, ResourceMirrors.ordered(), onResult)
        return pending
    }

    private fun checkMirror(
        pending: PendingCheck,
        nickname: String,
        mirrors: List<String>,
        onResult: (PendingCheck, Result) -> Unit
    ) {
        // The list shrinks by one per fallback. For example, with [A, B, C], a failure on A
        // retries with [B, C], then [C], and only then is UNAVAILABLE reported.
        val mirror = mirrors.first()
        // The mirror is concatenated directly, so it must end with a path separator. The random
        // query value makes every URL unique, so caches cannot serve an earlier copy.
        val url = ("${mirror}zbt.json").toHttpUrl().newBuilder()
            .addQueryParameter("_zbt", UUID.randomUUID().toString())
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache, no-store")
            .build()
        val httpCall = client.newCall(request)
        pending.call = httpCall
        // Checked after assigning, because a cancel that ran earlier saw the old or null call. The
        // canceled call is still enqueued and ends in onFailure.
        if (pending.isCanceled) {
            httpCall.cancel()
        }
        httpCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Cancellations are not logged as failures.
                if (!call.isCanceled()) {
                    logFailure("Failed to load zbt.json from $mirror", e)
                }
                finish(Result.UNAVAILABLE)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response on every path, including the early return, and
                    // return@use leaves only this lambda.
                    response.use { resp ->
                        val body = resp.body
                        if (resp.code != 200 || body == null) {
                            logFailure(
                                "zbt.json from $mirror returned HTTP ${resp.code}, body present=${body != null}",
                                null
                            )
                            return@use Result.UNAVAILABLE
                        }
                        // Entries are streamed, so the file is never held whole in memory.
                        JsonReader(body.charStream()).use { reader -> readAccess(reader, nickname) }
                    }
                } catch (e: IOException) {
                    if (!call.isCanceled()) {
                        logFailure("Failed to read zbt.json from $mirror", e)
                    }
                    Result.UNAVAILABLE
                } catch (e: IllegalStateException) {
                    logFailure("Invalid zbt.json format from $mirror", e)
                    Result.UNAVAILABLE
                }
                finish(result)
            }

            // Falls back to the remaining mirrors while this one is unavailable.
            private fun finish(result: Result) {
                // Cancellation wins over any outcome: no further mirror is tried, and even a
                // finished ALLOWED is reported as UNAVAILABLE.
                if (pending.isCanceled) {
                    onResult(pending, Result.UNAVAILABLE)
                    return
                }
                if (result == Result.UNAVAILABLE && mirrors.size > 1) {
                    checkMirror(pending, nickname, mirrors.drop(1), onResult)
                    return
                }
                // Only a mirror that returned a valid list is marked working.
                if (result != Result.UNAVAILABLE) ResourceMirrors.markWorking(mirror)
                onResult(pending, result)
            }
        })
    }

    /** Streams entries; any non-string / empty entry fails the whole parse. */
    private fun readAccess(reader: JsonReader, nickname: String): Result {
        // A flag is used instead of an early return so the rest of the array is still validated.
        // For example, ["Ann", 5] checked for "ann" ends as UNAVAILABLE, not ALLOWED.
        var allowed = false
        reader.isLenient = false
        reader.beginArray()
        while (reader.hasNext()) {
            if (reader.peek() != JsonToken.STRING) {
                throw IllegalStateException("Expected a nickname string")
            }
            // Entries are trimmed, but the nickname is compared as given, without case.
            val entry = reader.nextString().trim()
            if (entry.isEmpty()) {
                throw IllegalStateException("Empty nickname in access list")
            }
            if (entry.equals(nickname, ignoreCase = true)) {
                allowed = true
            }
        }
        reader.endArray()
        // Rejects anything but end of input after the closing bracket.
        if (reader.peek() != JsonToken.END_DOCUMENT) {
            throw IllegalStateException("Unexpected data after access list")
        }
        return if (allowed) Result.ALLOWED else Result.DENIED
    }
}
