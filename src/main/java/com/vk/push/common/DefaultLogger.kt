/*
 * Writes log messages to Android logcat by level, sending warnings and errors through
 * SentryLogcatAdapter instead of plain Log; child loggers combine the parent tag and their own
 * tag.
 */
package com.vk.push.common

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter

class DefaultLogger(private val tag: String? = null) : Logger {
    override fun verbose(message: String, throwable: Throwable?) {
        Log.v(tag, message, throwable)
    }

    override fun debug(message: String, throwable: Throwable?) {
        Log.d(tag, message, throwable)
    }

    override fun info(message: String, throwable: Throwable?) {
        Log.i(tag, message, throwable)
    }

    override fun warn(message: String, throwable: Throwable?) {
        SentryLogcatAdapter.w(tag, message, throwable)
    }

    override fun error(message: String, throwable: Throwable?) {
        SentryLogcatAdapter.e(tag, message, throwable)
    }

    override fun createLogger(tag: String): Logger {
        // A parent tagged "Push" asked for "Net" yields "Push:Net"; a parent with a null tag
        // yields "Net" alone.
        val fullTag = this.tag?.run { "$this:$tag" } ?: tag
        return DefaultLogger(fullTag)
    }
}
