/*
 * Loads the monitoring server list into the shared servers property and then notifies a listener.
 * load requests the URLs of Config.MONITORING_INFO_URLS in order. A null call, an HTTP error, an
 * ok=false body or a network failure passes to tryNextUrl. tryNextUrl moves to the next URL, or
 * after the last URL waits and restarts from the first, for up to three rounds. The listener's one
 * method is called both on success and after the final round fails, with servers left empty, so an
 * empty list is the only sign of failure.
 */
package com.beldara.launcher.async.dto.response

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.beldara.launcher.NetworkService
import com.beldara.launcher.config.Config
import io.sentry.android.core.SentryLogcatAdapter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ServersList {
    private const val TAG = "LauncherStartup"
    /**
     * Counts rounds over the whole URL list, not single requests, so two URLs allow up to six
     * requests.
     */
    private const val MAX_STARTUP_REQUEST_ATTEMPTS = 3
    /**
     * Applied only between rounds, while moving to the next URL within a round is immediate.
     */
    private const val STARTUP_RETRY_DELAY_MS = 2_000L

    /**
     * Empty until a load succeeds, then the last fetched list, and emptied again if a later load
     * gives up.
     */
    var servers: List<Servers> = emptyList()

    fun load(net: NetworkService, listener: MonitoringDataLoaderListener) {
        // A load starts in round 1 at the first URL.
        load(net, listener, attempt = 1, urlIndex = 0)
    }

    private fun load(
        net: NetworkService,
        listener: MonitoringDataLoaderListener,
        attempt: Int,
        urlIndex: Int
    ) {
        // tryNextUrl keeps urlIndex below the list size, but at least one URL must exist for index
        // 0.
        val call = net.getMonitoringData(Config.MONITORING_INFO_URLS[urlIndex])
        // Taken before the null check so that path also logs an elapsed time.
        val startedAt = SystemClock.elapsedRealtime()

        // A missing call counts as a failed request for this URL.
        if (call == null) {
            tryNextUrl(
                net = net,
                listener = listener,
                attempt = attempt,
                urlIndex = urlIndex,
                error = IllegalStateException("Retrofit returned a null monitoring call"),
                startedAt = startedAt
            )
            return
        }

        Log.i(TAG, "launcher/servers attempt $attempt: GET ${call.request().url}")

        call.enqueue(object : Callback<ApiResponse<List<Servers>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<Servers>>>,
                response: Response<ApiResponse<List<Servers>>>
            ) {
                // A missing body or ok=false yields null here.
                val serverList = response.body()
                    ?.takeIf { body -> body.ok }
                    ?.data

                // Even HTTP 200 with ok=false moves on, and the logged error then shows code 200.
                if (!response.isSuccessful || serverList == null) {
                    tryNextUrl(
                        net = net,
                        listener = listener,
                        attempt = attempt,
                        urlIndex = urlIndex,
                        error = IllegalStateException(
                            "launcher/servers returned HTTP ${response.code()}"
                        ),
                        startedAt = startedAt
                    )
                    return
                }

                Log.i(
                    TAG,
                    "launcher/servers attempt $attempt: ${serverList.size} servers " +
                        "in ${SystemClock.elapsedRealtime() - startedAt} ms"
                )
                // Assigned before notifying so the listener reads the new list.
                servers = serverList
                listener.monitoringDataLoadedSuccess()
            }

            override fun onFailure(call: Call<ApiResponse<List<Servers>>>, t: Throwable) {
                tryNextUrl(
                    net = net,
                    listener = listener,
                    attempt = attempt,
                    urlIndex = urlIndex,
                    error = t,
                    startedAt = startedAt
                )
            }
        })
    }

    // Tries the next monitoring URL, then retries the whole list after a delay, then gives up with no servers.
    private fun tryNextUrl(
        net: NetworkService,
        listener: MonitoringDataLoaderListener,
        attempt: Int,
        urlIndex: Int,
        error: Throwable,
        startedAt: Long
    ) {
        SentryLogcatAdapter.w(
            TAG,
            "launcher/servers attempt $attempt on ${Config.MONITORING_INFO_URLS[urlIndex]} " +
                "failed after ${SystemClock.elapsedRealtime() - startedAt} ms: $error"
        )

        // With URLs [U0, U1]: a failure on U0 tries U1 in the same round. A failure on U1 waits 2
        // s and restarts at U0 in the next round. A failure on U1 in round 3 gives up.
        val nextUrlIndex = urlIndex + 1
        if (nextUrlIndex < Config.MONITORING_INFO_URLS.size) {
            load(net, listener, attempt, nextUrlIndex)
            return
        }

        if (attempt < MAX_STARTUP_REQUEST_ATTEMPTS) {
            // Posting to the main looper delays the retry without blocking the current thread.
            Handler(Looper.getMainLooper()).postDelayed({
                load(net, listener, attempt + 1, urlIndex = 0)
            }, STARTUP_RETRY_DELAY_MS)
            return
        }

        // Clears any list from an earlier success, and the listener is still called through its
        // success method.
        servers = emptyList()
        listener.monitoringDataLoadedSuccess()
    }
}
