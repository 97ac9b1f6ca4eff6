/*
 * Downloads a list of files in the background into the app's external files directory and reports
 * byte progress and speed to the activity, and completion or failure to the listener, on the main
 * thread. downloadFiles starts a coroutine that walks the list. For each file, downloadGameFile
 * checks the path and passes a URL built from each base given by ResourceMirrors to downloadFile,
 * which streams the bytes and updates the shared counters. Those counters are written on an IO
 * thread and read by runnables posted to the main thread. Finished files are removed from
 * leftFilesList, so a later downloadFiles call covers only the files not yet done.
 */
package com.beldara.launcher.download

import android.os.Handler
import android.os.Looper
import com.beldara.launcher.MainActivity
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.config.ResourceMirrors
import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileDownloader(
    private val mainActivity: MainActivity,
    private var filesList: List<FileInfo>
) {
    private var downloadListener: DownloadListener? = null

    private var totalDownloadedSize: Long = 0
    private var totalFilesSize: Long = 0

    private var lastDownloaded: Long = 0
    private var lastTime = System.currentTimeMillis()
    private var curSpeed: Long = 0

    /**
     * Files not yet completed. downloadFiles iterates over a copy, so removing entries here during
     * the loop does not disturb the iteration.
     */
    private var leftFilesList = filesList.toMutableList()

    private val uiHandler = Handler(Looper.getMainLooper())
    private val UPDATE_INTERVAL = 100L
    private var lastUpdateTime: Long = 0

    fun setDownloadListener(listener: DownloadListener) {
        downloadListener = listener
    }

    fun downloadFiles() {
        filesList = leftFilesList.toMutableList()
        // Totals restart on every call and cover only the remaining files. For example, with files
        // of 10, 20 and 30 bytes where the first already finished, the total is 50.
        totalFilesSize = filesList.sumOf { it.size }
        totalDownloadedSize = 0
        lastUpdateTime = 0

        GlobalScope.launch(Dispatchers.IO) {
            try {
                for (fileInfo in filesList) {
                    downloadGameFile(fileInfo)
                    leftFilesList.remove(fileInfo)
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    downloadListener?.onDownloadFailed()
                }
                return@launch
            }
            withContext(Dispatchers.Main) {
                // A final post so the UI shows the last totals before the completion callback.
                updateProgressUI()
                downloadListener?.onDownloadComplete()
            }
        }
    }

    private fun downloadFile(from: String, to: String) {
        var deltaTotalDownloadedSize: Long = 0
        try {
            HttpDownload.open(from).apply {
                try {
                    File(to).apply { parentFile?.mkdirs() }.run {
                        inputStream.use { input ->
                            SentryFileOutputStream.Factory.create(FileOutputStream(this), this).use { output ->
                                val data = ByteArray(8192)
                                var count: Int
                                while (input.read(data).also { count = it } != -1) {
                                    output.write(data, 0, count)
                                    totalDownloadedSize += count
                                    deltaTotalDownloadedSize += count
                                    val currentTime = System.currentTimeMillis()
                                    // Speed is the byte count over the last window of at least one
                                    // second. The value is clamped at 0 because undoing a failed
                                    // attempt can lower totalDownloadedSize below lastDownloaded.
                                    if (currentTime - lastTime >= 1000) {
                                        curSpeed = (totalDownloadedSize - lastDownloaded).coerceAtLeast(0)
                                        lastDownloaded = totalDownloadedSize
                                        lastTime = currentTime
                                    }
                                    // Posts to the UI at most once per 100 ms. Because
                                    // downloadFiles resets lastUpdateTime to 0, the first chunk
                                    // posts at once.
                                    if (currentTime - lastUpdateTime >= UPDATE_INTERVAL) {
                                        updateProgressUI()
                                        lastUpdateTime = currentTime
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Runs even when a read or write throws, so the connection is released on
                    // every path.
                    disconnect()
                }
                updateProgressUI()
            }
        } catch (e: Exception) {
            // Undo the bytes counted for this failed attempt.
            totalDownloadedSize -= deltaTotalDownloadedSize
            // Rethrows so the caller, here the mirror block, sees the failure with the counters
            // already restored.
            throw e
        }
    }

    private fun updateProgressUI() {
        // The runnable reads the counters when it runs on the main thread, not when it is posted.
        uiHandler.post {
            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                mainActivity.updateDownloadProgress(
                    curSpeed,
                    totalDownloadedSize,
                    totalFilesSize
                )
            }
        }
    }

    /**
     * Canonical paths collapse ".." and resolve links. With base /d/files, the name "../x"
     * resolves to /d/x, which lacks the prefix "/d/files/" and throws. The trailing separator
     * keeps /d/files2 from matching.
     */
    private fun requireInsideBase(base: String, name: String) {
        val baseDir = File(base).canonicalFile
        val target = File(baseDir, name).canonicalFile
        val prefix = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
        if (!target.path.startsWith(prefix)) {
            throw IOException("File name resolves outside the download directory: $name")
        }
    }

    private suspend fun downloadGameFile(fileInfo: FileInfo) {
        withContext(Dispatchers.IO) {
            val baseDir = "${mainActivity.getExternalFilesDir(null)}"
            requireInsideBase(baseDir, fileInfo.name)
            val destPath = "$baseDir/${fileInfo.name}"
            // Every mirror attempt writes to the same destPath, overwriting any partial file from
            // a previous attempt.
            ResourceMirrors.firstWorking(fileInfo.name) { base ->
                downloadFile(base + fileInfo.name, destPath)
            }
        }
    }
}
