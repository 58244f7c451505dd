/*
 * Runs each ClipboardDao query against a database from ClipboardDatabase.build. It checks ordering
 * and how rows are split between history, pinned, image and quick-send, and that updates, trims
 * and deletes change only the rows they target.
 */
package com.melrorio.xime.clipboard.db

import androidx.test.core.app.ApplicationProvider
import com.melrorio.xime.clipboard.db.ClipboardEntry.Companion.TYPE_IMAGE
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardDaoTest {
    private val db = ClipboardDatabase.build(ApplicationProvider.getApplicationContext())
    private val dao = db.clipboardDao()

    @After
    fun close() = db.close()

    /**
     * Inserts a row and returns its id. A non-empty image string makes it an image row and serves
     * as its path and hash, with the string's length as its byte size.
     */
    private suspend fun add(text: String, time: Long, pinned: Boolean = false, quick: Boolean = false, image: String = "") =
        dao.insert(ClipboardEntry(text = text, timestamp = time, isPinned = pinned, isQuickSend = quick,
            type = if (image.isEmpty()) "text" else TYPE_IMAGE, imagePath = image, imageHash = image, sizeBytes = image.length.toLong()))

    /**
     * Merges history and quick-send rows and sorts their texts, so the assertions check which rows
     * exist, not the order of each query.
     */
    private suspend fun texts() = (dao.observeAll().first() + dao.observeQuickSend().first()).map { it.text }.sorted()

    @Test
    fun queriesReadAllColumnsAndPickTheirRows() = runBlocking {
        // Sets every column, including a byte size beyond Int range, so that each one is checked
        // on the way back.
        val full = ClipboardEntry(0, "t", "c", 5, true, false, true, TYPE_IMAGE, "/p", "h", "image/png", 4_000_000_000L, 3, 2)
        val img = dao.insert(full)
        val old = add("old", 1)
        val new = add("new", 3)
        val quick = add("q", 4, quick = true)
        val quickImage = add("", 6, quick = true, image = "/qi")
        assertEquals(full.copy(id = img), dao.findById(img))
        assertNull(dao.findById(99))
        // History holds the non-quick-send rows, newest first: img at time 5, new at 3, old at 1.
        assertEquals(listOf(img, new, old), dao.observeAll().first().map { it.id })
        // Quick-send rows come newest first, and image rows are included.
        assertEquals(listOf(quickImage, quick), dao.observeQuickSend().first().map { it.id })
        // allImages lists both image rows, quick-send or not, newest first.
        assertEquals(listOf(quickImage, img), dao.allImages().map { it.id })
        assertEquals(setOf("/p", "/qi"), dao.allImagePaths().toSet())
        assertEquals(setOf(old, quick), dao.findByIds(listOf(old, quick, 99)).map { it.id }.toSet())
        // findByText only matches plain history rows, so the quick-send row q and the image row t
        // are not found.
        assertEquals(listOf(new, null, null), listOf("new", "q", "t").map { dao.findByText(it)?.id })
        assertEquals(listOf(quick, null), listOf("q", "new").map { dao.findQuickSendByText(it)?.id })
        // findImageByHash matches img's hash h but skips the quick-send image, even though its
        // hash is /qi.
        assertEquals(listOf(img, null), listOf("h", "/qi").map { dao.findImageByHash(it)?.id })
        // The unpinned count is old and new, since img is pinned. Both image rows and both
        // quick-send rows are counted.
        assertEquals(listOf(2, 2, 2), listOf(dao.countUnpinned(), dao.countImages(), dao.countQuickSend()))
        // The total is 4,000,000,000 from img plus 3 from "/qi", which needs a Long.
        assertEquals(4_000_000_003L, dao.totalImageBytes())
        dao.deleteAll()
        // On an empty table the total is 0, not null.
        assertEquals(0L, dao.totalImageBytes())
    }

    @Test
    fun updatesAndTrimsChangeOnlyTheirRows() = runBlocking {
        val h = (1..4).map { add("h$it", it.toLong()) }
        add("pinned", 0, pinned = true)
        val images = (5..6).map { add("i$it", it.toLong(), image = "/i$it") }
        val quick = (1..3).map { add("q$it", it.toLong(), quick = true) }
        // Keeps only the newest image row, so i5 is dropped.
        dao.trimImages(1)
        assertEquals(listOf(images[1]), dao.allImages().map { it.id })
        // Keeps the two newest unpinned history rows, h4 and i6, and leaves the pinned and
        // quick-send rows alone.
        dao.trimUnpinned(2)
        dao.trimQuickSend(2)
        assertEquals(listOf("h4", "i6", "pinned", "q2", "q3"), texts())
        dao.markConsumed(h[3])
        dao.setPinned(h[3], true)
        dao.updateQuickSendItem("new", "nc", 9, quick[2])
        // Changes nothing on a row that is not quick-send.
        dao.updateQuickSendItem("not quick", "x", 9, h[3])
        // markConsumed and setPinned only set their flags; the text, code and timestamp stay.
        assertEquals(ClipboardEntry(h[3], "h4", "", 4, true, false, true), dao.findById(h[3]))
        // updateQuickSendItem replaces the text, code and timestamp.
        assertEquals(ClipboardEntry(quick[2], "new", "nc", 9, isQuickSend = true), dao.findById(quick[2]))
    }

    @Test
    fun deletesKeepWhatTheyShould() = runBlocking {
        val h = add("h", 1)
        val h2 = add("h2", 1)
        val pinned = add("pinned", 1, pinned = true)
        val image = add("image", 1, image = "/i")
        val quick = add("q", 1, quick = true)
        val quick2 = add("q2", 1, quick = true)
        // Each delete only touches its own kind of row. The clipboard delete with a quick-send id
        // and the quick-send delete with a history id change nothing. The list deletes below
        // remove only h and the image row.
        dao.deleteClipboardById(quick)
        dao.deleteQuickSendById(h)
        dao.deleteClipboardByIds(listOf(h, quick))
        dao.deleteImageByIds(listOf(h2, image))
        assertEquals(listOf("h2", "pinned", "q", "q2"), texts())
        dao.deleteQuickSendById(quick2)
        // clearUnpinned keeps the pinned rows and the quick-send rows.
        dao.clearUnpinned()
        assertEquals(listOf("pinned", "q"), texts())
        // clearAllClipboard also removes pinned history rows but keeps quick-send.
        dao.clearAllClipboard()
        assertEquals(listOf("q"), texts())
        assertEquals(null, dao.findById(pinned))
    }

    @Test
    fun observeAllEmitsAgainWhenTheTableChanges() = runBlocking {
        // An unlimited buffer, so the collector never waits on send while the test waits to
        // receive.
        val seen = Channel<Int>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { dao.observeAll().collect { seen.send(it.size) } }
        // The flow first emits the current, empty table, then emits again after the insert.
        assertEquals(0, withTimeout(5000) { seen.receive() })
        add("a", 1)
        assertEquals(1, withTimeout(5000) { seen.receive() })
        job.cancel()
    }
}
