/*
 * Callbacks ArchiveInstaller posts on the main thread: failure when any pack fails on every
 * mirror, completion after all packs.
 */
package com.beldara.launcher.download

interface DownloadListener {
    fun onDownloadComplete()
    fun onDownloadFailed()
}
