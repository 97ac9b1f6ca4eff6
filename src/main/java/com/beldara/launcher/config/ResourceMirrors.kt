package com.beldara.launcher.config

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Tracks which mirror of [Config.RESOURCE_MIRRORS] has worked most recently, so that
 * downloads and archive installs keep using that mirror and fall back to the others
 * only when it fails.
 */
object ResourceMirrors {
    const val TAG = "ResourceMirrors"

    @Volatile
    private var preferred = 0

    /**
     * Mirrors to try, starting from the last one that worked.
     */
    fun ordered(): List<String> {
        val mirrors = Config.RESOURCE_MIRRORS
        val start = preferred
        return List(mirrors.size) { mirrors[(start + it) % mirrors.size] }
    }

    fun markWorking(baseUrl: String) {
        val index = Config.RESOURCE_MIRRORS.indexOf(baseUrl).takeIf { it >= 0 } ?: return
        if (index != preferred) {
            SentryLogcatAdapter.w(TAG, "Switching to mirror $baseUrl")
            preferred = index
        }
    }

    fun logFailure(baseUrl: String, what: String, error: Throwable?) {
        SentryLogcatAdapter.w(TAG, "$what failed on $baseUrl", error)
    }

    /**
     * Runs [block] against each mirror until one succeeds, remembering the one that did.
     * Every failure is logged.
     */
    fun <T> firstWorking(what: String, block: (baseUrl: String) -> T): T {
        var lastError: Exception? = null
        for (baseUrl in ordered()) {
            try {
                return block(baseUrl).also { markWorking(baseUrl) }
            } catch (e: Exception) {
                logFailure(baseUrl, what, e)
                lastError = e
            }
        }
        throw lastError ?: IllegalStateException("No resource mirrors configured")
    }
}
