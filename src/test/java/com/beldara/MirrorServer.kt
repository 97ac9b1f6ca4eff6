package com.beldara

import com.beldara.launcher.config.Config
import com.beldara.launcher.config.ResourceMirrors
import java.io.Closeable
import java.io.File
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Serves stubs/mirror on loopback: each path is a file there, anything else is 404. */
class MirrorServer(private val root: File = File("stubs/mirror")) : Closeable {
    private val server = MockWebServer()
    /** Paths answered with 404 although a file exists. */
    val missing = mutableSetOf<String>()
    /** Bodies answered instead of the files. */
    val overrides = mutableMapOf<String, ByteArray>()
    /** Requests to these paths wait until the latch opens. */
    val held = mutableMapOf<String, CountDownLatch>()
    val requests = mutableListOf<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl!!.encodedPath.removePrefix("/")
                synchronized(requests) { requests.add(path) }
                held[path]?.await()
                overrides[path]?.let { return MockResponse().setBody(Buffer().write(it)) }
                val file = File(root, path)
                if (path in missing || !file.isFile) return MockResponse().setResponseCode(404)
                return MockResponse().setBody(Buffer().write(file.readBytes()))
            }
        }
        server.start()
    }

    val url: String get() = server.url("/").toString()

    fun requestCount(path: String) = synchronized(requests) { requests.count { it == path } }

    /** Points every mirror after [failingFirst] closed ones and every monitoring URL at this server. */
    fun use(failingFirst: Int = 0): MirrorServer {
        val closed = closedPortUrl()
        Config.RESOURCE_MIRRORS.indices.forEach { Config.RESOURCE_MIRRORS[it] = if (it < failingFirst) closed else url }
        Config.MONITORING_INFO_URLS.indices.forEach { Config.MONITORING_INFO_URLS[it] = "${url}api/launcher/servers" }
        preferFirstMirror()
        return this
    }

    fun preferFirstMirror() =
        ResourceMirrors::class.java.getDeclaredField("preferred").apply { isAccessible = true }.setInt(ResourceMirrors, 0)

    override fun close() = server.shutdown()
}
