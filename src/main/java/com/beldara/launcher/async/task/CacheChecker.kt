/*
 * Checks downloaded game files in the app's external files directory against a manifest stored in
 * internal storage. setFilesList stores the manifest with Java serialization. getFilesList reads
 * it back, and on any failure deletes it and returns an empty dto. getInvalidFilesList compares
 * each listed file's xxHash64 with the manifest hash, reusing per-file hashes from a tab-separated
 * cache. It skips hashing entirely when a stored manifest signature still matches and every file
 * is present with its expected size, and it writes that signature only after a full pass finds no
 * invalid files.
 */
package com.beldara.launcher.async.task

import android.app.Activity
import android.content.Context
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.async.dto.response.GameFileInfoDto
import com.beldara.launcher.config.Config
import com.beldara.launcher.utils.XxHash64
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object CacheChecker {
    /**
     * Despite the extension, this file holds a Java-serialized object, not JSON text.
     */
    private const val CACHE_FILE_NAME = "info.json"
    private const val HASH_CACHE_FILE_NAME = "filehash.cache"
    private const val VERIFIED_SIG_FILE = "verified.sig"
    /**
     * These names are only checked for existence: they are never hashed, get no hash-cache entry
     * and skip the size check in allFilesPresent.
     */
    private val NOT_CHECK_BY_HASH_FILES = setOf(
        "gta_sa.set", "GTASAMP10.b", "evolve/settings.ini", "Adjustable.cfg", "gtasatelem.set"
    )

    private fun loadHashCache(context: Context): Map<String, String> {
        val map = HashMap<String, String>()
        try {
            context.openFileInput(HASH_CACHE_FILE_NAME).bufferedReader().use { reader ->
                reader.forEachLine { line ->
                    val tab = line.indexOf('\t')
                    // A line with no tab, or a tab at index 0, is skipped; the value keeps
                    // everything after the first tab.
                    if (tab > 0) map[line.substring(0, tab)] = line.substring(tab + 1)
                }
            }
        } catch (_: Exception) {
        }
        return map
    }

    private fun saveHashCache(context: Context, cache: Map<String, String>) {
        try {
            context.openFileOutput(HASH_CACHE_FILE_NAME, Context.MODE_PRIVATE).bufferedWriter().use { w ->
                for ((name, value) in cache) {
                    w.write(name); w.write("\t"); w.write(value); w.newLine()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setFilesList(context: Context, gameFileInfoDto: GameFileInfoDto) {
        try {
            ObjectOutputStream(context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE)).use { out ->
                out.writeObject(gameFileInfoDto)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun hasCachedFilesList(context: Context): Boolean {
        // A missing file reports length 0, so an absent or empty manifest both count as no cached
        // list.
        return context.getFileStreamPath(CACHE_FILE_NAME).length() > 0
    }

    @JvmStatic
    fun getFilesList(context: Context): GameFileInfoDto {
        return try {
            context.openFileInput(CACHE_FILE_NAME).use { file ->
                ObjectInputStream(file).use { inStream -> inStream.readObject() as GameFileInfoDto }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Deleting an unreadable manifest makes hasCachedFilesList return false afterwards.
            context.deleteFile(CACHE_FILE_NAME)
            GameFileInfoDto()
        }
    }

    @JvmStatic
    fun getInvalidFilesList(activity: Activity): List<FileInfo> {
        val invalidFiles = mutableListOf<FileInfo>()
        val folder = activity.getExternalFilesDir(null)
        val gameFiles = getFilesList(activity).files.toList()

        // Fast path: unchanged manifest + all files present with correct size.
        val sig = if (gameFiles.isNotEmpty()) manifestSignature(gameFiles) else ""
        if (sig.isNotEmpty()
            && readVerifiedSig(activity) == sig
            && allFilesPresent(folder, gameFiles)
        ) {
            return invalidFiles
        }

        val hashCache = loadHashCache(activity)
        val newCache = HashMap<String, String>()
        for (fileInfo in gameFiles) {
            val f = File(folder, fileInfo.name)
            if (!f.exists()) {
                invalidFiles.add(fileInfo)
            } else if (fileInfo.name !in NOT_CHECK_BY_HASH_FILES) {
                // Reuse the cached hash while the file's size and modification time are unchanged.
                val fp = "${f.length()}:${f.lastModified()}:xxh64"
                val cached = hashCache[fileInfo.name]
                val hex = if (cached != null && cached.startsWith("$fp:")) {
                    cached.substringAfterLast(':')
                } else {
                    XxHash64.of(f)
                }
                // newCache holds only files hashed in this run, so entries for removed or skipped
                // files are dropped when it is saved.
                newCache[fileInfo.name] = "$fp:$hex"
                // The comparison ignores case, so upper- or lower-case manifest hashes both match.
                if (!hex.equals(fileInfo.hash, ignoreCase = true)) {
                    invalidFiles.add(fileInfo)
                }
            }
        }
        saveHashCache(activity, newCache)
        if (sig.isNotEmpty() && invalidFiles.isEmpty()) {
            writeVerifiedSig(activity, sig)
        } else {
            // Drop the "verified" marker so the files are fully checked again next run.
            try { activity.deleteFile(VERIFIED_SIG_FILE) } catch (_: Exception) {}
        }
        return invalidFiles
    }

    private fun allFilesPresent(dir: File?, files: List<FileInfo>): Boolean {
        if (files.isEmpty()) return true
        for (fi in files) {
            val f = File(dir, fi.name)
            if (!f.isFile) return false
            // A size of zero or less is treated as unknown, so only presence is checked.
            if (fi.name in NOT_CHECK_BY_HASH_FILES || fi.size <= 0) continue
            if (f.length() != fi.size) return false
        }
        return true
    }

    private fun manifestSignature(files: List<FileInfo>): String {
        val h = XxHash64()
        // Sorting by name makes the signature independent of manifest order; each entry adds
        // "name:hash\n".
        for (fi in files.sortedBy { it.name }) {
            h.update("${fi.name}:${fi.hash}\n".toByteArray(Charsets.UTF_8))
        }
        return h.hex()
    }

    private fun readVerifiedSig(context: Context): String? {
        return try {
            // Only the first line is read; a missing file gives null, which never equals a
            // non-empty signature.
            context.openFileInput(VERIFIED_SIG_FILE).bufferedReader().use { it.readLine() }
        } catch (e: Exception) { null }
    }

    private fun writeVerifiedSig(context: Context, sig: String) {
        try {
            context.openFileOutput(VERIFIED_SIG_FILE, Context.MODE_PRIVATE)
                .bufferedWriter().use { it.write(sig) }
        } catch (e: Exception) { }
    }

    @JvmStatic
    fun hasNoGameFiles(activity: Activity): Boolean {
        val folder = activity.getExternalFilesDir(null)
        // The APK entry is ignored, so true means the list is empty or none of the other files
        // exists.
        val files = getFilesList(activity).files.filter { it.name != Config.APK_FILE_NAME }
        return files.isEmpty() || files.none { File(folder, it.name).exists() }
    }
}
