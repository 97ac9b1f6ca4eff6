/*
 * Checks CacheChecker against the external files directory of a Robolectric activity. The init
 * block registers a two-file list. Each test then copies fixture files from stubs/mirror into that
 * directory, or rewrites them, and asks getInvalidFilesList which names fail. The second test
 * relies on state that CacheChecker keeps across calls in app storage: a hash cache tied to size
 * and modification time, and a file named verified.sig that the test deletes.
 */
package com.beldara.launcher

import android.app.Activity
import com.beldara.launcher.async.dto.response.FileInfo
import com.beldara.launcher.async.dto.response.GameFileInfoDto
import com.beldara.launcher.async.task.CacheChecker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheCheckerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val dir = activity.getExternalFilesDir(null)!!
    /**
     * Size and hash must describe the fixture files under stubs/mirror, because place() copies
     * those files byte for byte and the checker judges the copies against these values.
     */
    private val scm = FileInfo().apply { name = "data/main.scm"; size = 57; hash = "D48F32A8F619DDA7" }
    private val img = FileInfo().apply { name = "models/gta3.img"; size = 1760; hash = "caa448007fab9d06" }

    /**
     * Copies the fixture to the same relative path under dir, creating parent folders as needed.
     * Returns the destination so a test can change its timestamp later.
     */
    private fun place(info: FileInfo) = File("stubs/mirror", info.name).copyTo(File(dir, info.name), overwrite = true)

    private fun invalid() = CacheChecker.getInvalidFilesList(activity).map { it.name }

    init {
        // Runs before each test because JUnit builds a new instance per test method; the first
        // assertion expects the invalid names in this list order.
        CacheChecker.setFilesList(activity, GameFileInfoDto().apply { files = listOf(scm, img) })
    }

    @Test
    fun missingAndWrongHashFilesAreInvalid() {
        assertEquals(listOf(scm.name, img.name), invalid())
        place(scm)
        // Right path, but text of another size and content, so the file must be reported invalid.
        File(dir, img.name).apply { parentFile!!.mkdirs() }.writeText("not the archive")
        assertEquals(listOf(img.name), invalid())
        place(img)
        assertEquals(emptyList<String>(), invalid())
    }

    @Test
    fun cachedHashAndVerifiedSignatureSkipRehashing() {
        place(scm)
        val file = place(img)
        assertEquals(emptyList<String>(), invalid())
        // Same size: the verified signature skips hashing altogether.
        val stamp = file.lastModified()
        // 1760 characters keep the recorded size, so only the content differs from the real
        // archive; restoring the stamp next leaves size and time as they were.
        file.writeText("x".repeat(1760))
        file.setLastModified(stamp)
        assertEquals(emptyList<String>(), invalid())
        // Without the signature the hash cache still holds for an unchanged size and time...
        activity.deleteFile("verified.sig")
        assertEquals(emptyList<String>(), invalid())
        // ...and a new modification time makes it hash the file again.
        activity.deleteFile("verified.sig")
        // A later time no longer matches the cached entry, so the 1760 rewritten bytes are hashed
        // and fail.
        file.setLastModified(stamp + 5_000)
        assertEquals(listOf(img.name), invalid())
    }
}
