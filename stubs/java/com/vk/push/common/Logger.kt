/* Stand-in for the push SDK's com.vk.push.common.Logger (not served here): the interface DefaultLogger implements. */
package com.vk.push.common

interface Logger {
    fun verbose(message: String, throwable: Throwable? = null)
    fun debug(message: String, throwable: Throwable? = null)
    fun info(message: String, throwable: Throwable? = null)
    fun warn(message: String, throwable: Throwable? = null)
    fun error(message: String, throwable: Throwable? = null)
    fun createLogger(tag: String): Logger
}
