package com.beldara.launcher.download

import android.os.Handler
import android.os.Looper

import com.beldara.launcher.MainActivity
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.config.ResourceMirrors
import com.beldara.launcher.utils.XxHash64

import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.instrumentation.file.SentryFileOutputStream

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads a set of zip packs and unpacks them into the app's external files folder.
 *
 * Each pack is verified against its listed hash before the next one starts.
 */
class ArchiveInstaller(
    private val mainActivity: MainActivity,
    private val archives: List<FileInfo>
) {

    private var downloadListener: DownloadListener? = null

    fun setDownloadListener(listener: DownloadListener) {
        downloadListener = listener
    }

    private val totalSize: Long = archives.sumOf { it.size }
    private var completedSize = 0L
    private var currentRead = 0L
    private var nextArchive = 0

    private val uiHandler = Handler(Looper.getMainLooper())
    private var curSpeed = 0L
    private var lastDownloaded = 0L
    private var lastTime = System.currentTimeMillis()
    private var lastUpdateTime = 0L

    fun install() {
        GlobalScope.launch(Dispatchers.IO) {
            while (nextArchive < archives.size) {
                val archive = archives[nextArchive]
                try {
                    // A pack that fails on every mirror fails the whole run.
                    ResourceMirrors.firstWorking(archive.name) { baseUrl ->
                        unpack("$baseUrl${archive.name}", archive)
                    }
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "Pack ${archive.name} failed", e)
                    currentRead = 0
                    withContext(Dispatchers.Main) { downloadListener?.onDownloadFailed() }
                    return@launch
                }
                completedSize += archive.size
                currentRead = 0
                nextArchive++
            }

            withContext(Dispatchers.Main) {
                updateProgressUI()
                downloadListener?.onDownloadComplete()
            }
        }
    }

    /**
     * Streams one pack from the network straight into the game folder.
     * The pack is hashed on the way in and verified at the end.
     */
    private fun unpack(url: String, archive: FileInfo) {
        currentRead = 0

        val gameDir = mainActivity.getExternalFilesDir(null)
            ?: throw IOException("External files dir is unavailable")
        val rootPrefix = gameDir.canonicalPath + File.separator
        val hash = XxHash64()

        val connection = HttpDownload.open(url)
        try {
            val verifying = HashingInputStream(connection.inputStream.buffered(64 * 1024), hash)
            val zip = ZipInputStream(verifying)
            val buffer = ByteArray(64 * 1024)
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) {
                    val partName = PART_NAME.matchEntire(entry.name)
                    val target = File(gameDir, partName?.groupValues?.get(1) ?: entry.name)

                    // An entry must never be able to write outside the game folder.
                    if (!target.canonicalPath.startsWith(rootPrefix)) {
                        throw IOException("Pack entry escapes the game folder: ${entry.name}")
                    }
                    target.parentFile?.mkdirs()

                    val partIndex = partName?.groupValues?.get(2)?.toLong()
                    if (partIndex == null) {
                        SentryFileOutputStream.Factory.create(FileOutputStream(target), target).use { out ->
                            zip.copy(buffer) { data, size -> out.write(data, 0, size) }
                        }
                    } else {
                        // A piece of a file too big for one pack: write it at its offset,
                        // then truncate the file right after it.
                        RandomAccessFile(target, "rw").use { out ->
                            out.seek(partIndex)
                            zip.copy(buffer) { data, size -> out.write(data, 0, size) }
                            out.setLength(out.filePointer)
                        }
                    }
                }
                entry = zip.nextEntry
            }

            // Drain any trailing bytes so the digest covers the whole pack rather
            // than down to the end of the last entry.
            while (verifying.read(buffer) != -1) {
                // nothing to install, just hashed
            }
        } finally {
            connection.disconnect()
        }

        val actual = hash.hex()
        if (archive.hash.isNotEmpty() && !archive.hash.equals(actual, ignoreCase = true)) {
            throw IOException("Pack ${archive.name} hash mismatch: $actual")
        }

        updateProgressUI()
    }

    private inline fun InputStream.copy(buffer: ByteArray, write: (ByteArray, Int) -> Unit) {
        while (true) {
            val size = read(buffer)
            if (size == -1) break
            write(buffer, size)
        }
    }

    /**
     * Hashes every byte it reads, so verification rides along with the download.
     */
    private inner class HashingInputStream(
        input: InputStream,
        private val hash: XxHash64
    ) : FilterInputStream(input) {

        private val single = ByteArray(1)

        override fun read(): Int {
            val size = read(single, 0, 1)
            return if (size == -1) -1 else single[0].toInt() and 0xFF
        }

        override fun skip(n: Long): Long {
            val buffer = ByteArray(n.coerceAtMost(64 * 1024).toInt().coerceAtLeast(1))
            var skipped = 0L
            while (skipped < n) {
                val size = read(buffer, 0, (n - skipped).coerceAtMost(buffer.size.toLong()).toInt())
                if (size == -1) break
                skipped += size
            }
            return skipped
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val size = super.read(b, off, len)
            if (size > 0) {
                hash.update(b, off, size)
                onBytesRead(size)
            }
            return size
        }
    }

    private fun onBytesRead(count: Int) {
        currentRead += count

        val now = System.currentTimeMillis()
        val downloaded = completedSize + currentRead

        if (now - lastTime >= 1000) {
            curSpeed = (downloaded - lastDownloaded).coerceAtLeast(0L)
            lastDownloaded = downloaded
            lastTime = now
        }

        if (now - lastUpdateTime >= UPDATE_INTERVAL) {
            updateProgressUI()
            lastUpdateTime = now
        }
    }

    private fun updateProgressUI() {
        val downloaded = completedSize + currentRead
        uiHandler.post {
            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                mainActivity.updateDownloadProgress(curSpeed, downloaded, totalSize)
            }
        }
    }

    companion object {
        private const val TAG = "ArchiveInstaller"
        private const val UPDATE_INTERVAL = 100L

        /**
         * Marks a piece of an oversized file: `name__evpart__<offset>` holds the bytes
         * written at byte offset `<offset>` of `name`.
         */
        private val PART_NAME = Regex("""^(.+)__evpart__(\d+)$""")
    }
}
