package com.beldara.launcher.download

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens HTTP connections for resource downloads.
 */
object HttpDownload {

    private const val MAX_REDIRECTS = 5

    /**
     * Opens a GET connection for [from], manually following 301/302/303/307/
     * 308 redirects. The returned connection is in a connected, non-redirect,
     * 2xx state. The caller is responsible for calling
     * [HttpURLConnection.disconnect].
     *
     * @throws IOException if the URL is unparseable, redirect chain exceeds
     *   [MAX_REDIRECTS], HTTP status isn't 2xx, or the network fails.
     */
    @Throws(IOException::class)
    fun open(from: String): HttpURLConnection {
        var currentUrl = from
        var redirectCount = 0
        var connection: HttpURLConnection? = null
        while (true) {
            val url = URL(currentUrl)
            connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            // Redirects are followed by hand to cap their number and to allow moves between http
            // and https, which HttpURLConnection does not follow itself.
            connection.instanceFollowRedirects = false

            // Reading responseCode sends the request and connects.
            val status = connection.responseCode
            // Left open so the caller can read the body.
            if (status in 200..299) break

            val isRedirect = status == HttpURLConnection.HTTP_MOVED_PERM ||
                status == HttpURLConnection.HTTP_MOVED_TEMP ||
                status == HttpURLConnection.HTTP_SEE_OTHER ||
                status == 307 || status == 308
            if (!isRedirect) {
                connection.disconnect()
                throw IOException("HTTP $status for $currentUrl")
            }
            redirectCount++
            if (redirectCount > MAX_REDIRECTS) {
                connection.disconnect()
                throw IOException("Too many redirects while downloading $from")
            }
            // Read before disconnect, which releases the response.
            val location = connection.getHeaderField("Location")
            connection.disconnect()
            if (location.isNullOrBlank()) {
                throw IOException("Redirect ($status) without Location header for $currentUrl")
            }
            currentUrl = URL(url, location).toString()
        }
        // The loop exits only through break, after connection is assigned.
        return connection!!
    }
}
