/*
 * Runs ClipboardManager against a database from ClipboardDatabase.build and checks capture,
 * history order, pinning, image storage and quick-send entries. Capture is gated by
 * SettingsPreferences flags that the tests switch between captures. Each reference to manager
 * builds a new instance over the current dao. That lets the first test close and rebuild the
 * database and read the history again as after a restart.
 */
package com.melrorio.xime.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.PersistableBundle
import androidx.test.core.app.ApplicationProvider
import com.melrorio.xime.clipboard.db.ClipboardDatabase
import com.melrorio.xime.clipboard.db.ClipboardEntry
import com.melrorio.xime.settings.SettingsPreferences
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A var so the first test can close the database and build it again to check persistence.
     */
    private var db = ClipboardDatabase.build(ctx)
    private val dao get() = db.clipboardDao()
    /**
     * A getter, not a stored value, so reads after the rebuild go through the new database.
     */
    private val manager get() = ClipboardManager(ctx, dao)

    @After
    fun close() = db.close()

    /**
     * Takes one snapshot of the history flow as plain texts, in the order the flow lists them.
     */
    private suspend fun texts() = manager.items.first().map { it.text }

    /**
     * Writes the bytes to a cache file and wraps its file Uri in a ClipData that declares
     * image/png, whatever the bytes hold.
     */
    private fun image(bytes: ByteArray, name: String = "a.png"): ClipData {
        val file = File(ctx.cacheDir, name).apply { writeBytes(bytes) }
        return ClipData(ClipDescription("img", arrayOf("image/png")), ClipData.Item(Uri.fromFile(file)))
    }

    @Test
    fun copiedTextReachesHistoryAndRecentItemsAndSurvivesRestart() = runBlocking {
        // Kept in a local because startCapture and stopCapture must act on the same instance.
        val m = manager
        val system = ctx.getSystemService(android.content.ClipboardManager::class.java)!!
        m.startCapture()
        system.setPrimaryClip(ClipData.newPlainText("l", "hello"))
        // Capture happens asynchronously, so the test waits up to 5 s for the first non-empty
        // emission.
        val item = withTimeout(5000) { m.items.first { it.isNotEmpty() } }.single()
        assertEquals("hello", item.text)
        assertEquals(listOf("hello"), m.getRecentItems(30).map { it.text })
        m.markConsumed(item.id)
        // markConsumed hides the item from recent items, yet the restart check below still finds
        // it in history.
        assertEquals(emptyList<ClipboardItem>(), m.getRecentItems(30))
        m.stopCapture()
        db.close()
        db = ClipboardDatabase.build(ctx)
        assertEquals(listOf("hello"), texts())
    }

    @Test
    fun captureFollowsTheSettingsAndMovesRepeatsToTheTop() = runBlocking {
        val sensitive = ClipData.newPlainText("p", "secret").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        }
        manager.capture(sensitive)
        manager.capture(ClipData.newPlainText("l", " "))
        // A sensitive clip is skipped by default, and a whitespace-only clip is not stored.
        assertEquals(emptyList<String>(), texts())
        SettingsPreferences.setClipboardSensitiveCaptureEnabled(ctx, true)
        manager.capture(sensitive)
        manager.capture(ClipData.newPlainText("l", "b"))
        manager.capture(ClipData.newPlainText("l", "secret"))
        // Capturing "secret" again moves the existing entry to the top instead of adding a
        // duplicate.
        assertEquals(listOf("secret", "b"), texts())

        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        SettingsPreferences.setClipboardImageCaptureEnabled(ctx, false)
        manager.capture(image(png))
        // With image capture off, nothing is stored.
        assertEquals(0, manager.imageUsage().count)
        SettingsPreferences.setClipboardImageCaptureEnabled(ctx, true)
        SettingsPreferences.setClipboardImageMaxMb(ctx, 1)
        // One byte over the 1 MB limit, so this image is refused.
        manager.capture(image(ByteArray(1024 * 1024 + 1), "big.png"))
        manager.capture(image(png))
        manager.capture(image(png))
        // The second copy of the same PNG is not stored again, leaving one image whose size is the
        // PNG's byte count.
        assertEquals(ImageUsage(1, png.size.toLong()), manager.imageUsage())
        val stored = dao.allImages().single()
        // Width and height come from the 3×2 bitmap, and the stored file keeps every byte.
        assertEquals(listOf(3, 2, png.size), listOf(stored.width, stored.height, File(stored.imagePath).length().toInt()))
        assertEquals(stored.imagePath, manager.items.first().first().imagePath)
        manager.delete(stored.id)
        // Deleting an image entry also deletes its file, while the text entries stay.
        assertFalse(File(stored.imagePath).exists())
        assertEquals(listOf("secret", "b"), texts())
    }

    @Test
    fun historyIsTrimmedToItsLimitKeepingPinnedItems() = runBlocking {
        // Timestamp 0 makes this the oldest row, so only its pin can keep it through the trim.
        val pinned = dao.insert(ClipboardEntry(text = "pinned", timestamp = 0))
        manager.setPinned(pinned, true)
        repeat(ClipboardManager.MAX_HISTORY) { dao.insert(ClipboardEntry(text = "t$it", timestamp = it + 1L)) }
        manager.capture(ClipData.newPlainText("l", "newest"))
        val kept = texts()
        // The capture pushes the unpinned rows one past MAX_HISTORY, and the trim brings them back
        // to the limit, plus the pinned row.
        assertEquals(ClipboardManager.MAX_HISTORY + 1, kept.size)
        // Pinned rows are listed first, then newest first, and the oldest unpinned row t0 is the
        // one dropped.
        assertEquals(listOf("pinned", "newest"), kept.take(2))
        assertFalse("t0" in kept)
    }

    @Test
    fun quickSendItemsAreAddedEditedAndDeleted() = runBlocking {
        manager.addQuickSend("地址", "dz")
        // Adding the same text again replaces its code instead of making a second entry.
        manager.addQuickSend("地址", "di")
        val item = manager.quickSendItems.first().single()
        assertEquals("di", item.code)
        manager.updateQuickSend(item.id, "新地址", "xdz")
        assertEquals(listOf("新地址" to "xdz"), manager.quickSendItems.first().map { it.text to it.code })
        // Quick-send entries never appear in the clipboard history.
        assertTrue(texts().isEmpty())
        manager.deleteQuickSend(item.id)
        assertTrue(manager.quickSendItems.first().isEmpty())
    }
}
