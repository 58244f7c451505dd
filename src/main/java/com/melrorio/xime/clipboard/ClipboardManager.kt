/*
 * Keeps the keyboard's clipboard history and quick-send list as ClipboardEntry rows through
 * ClipboardDao, and keeps copied images as files named by their content hash. A primary-clip
 * listener is attached between startCapture and stopCapture. It launches capture on an IO scope,
 * which stores one row, trims history and images, then deletes files that no row names. The two
 * flows re-emit after table writes, while getRecentItems and allEntries each read one snapshot.
 * getInstance hands out one shared instance.
 */
package com.melrorio.xime.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import com.melrorio.xime.clipboard.db.ClipboardDao
import com.melrorio.xime.clipboard.db.ClipboardDatabase
import com.melrorio.xime.clipboard.db.ClipboardEntry
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.util.FileLogger
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The keyboard's clipboard history and quick-send list, kept in [ClipboardDatabase]. Between
 * [startCapture] and [stopCapture] every new primary clip of the system clipboard is captured.
 */
class ClipboardManager internal constructor(private val context: Context, private val dao: ClipboardDao) {
    private val system = context.getSystemService(android.content.ClipboardManager::class.java)!!
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held by capture, delete and restoreEntries, so the deleteUnusedImages of one cannot remove
     * an image file that another has written but not yet recorded in a row.
     */
    private val writes = Mutex()
    /**
     * Image files live here under their SHA-256 hex digest, so identical images share one file.
     */
    private val imageDir = File(context.filesDir, "clipboard_images")

    /** History: pinned items first, then newest first. */
    val items: Flow<List<ClipboardItem>> = dao.observeAll().map { it.map(::toItem) }
    val quickSendItems: Flow<List<ClipboardItem>> = dao.observeQuickSend().map { it.map(::toItem) }

    private val listener = android.content.ClipboardManager.OnPrimaryClipChangedListener {
        val clip = system.primaryClip ?: return@OnPrimaryClipChangedListener
        scope.launch {
            runCatching { capture(clip) }.onFailure { FileLogger.w(TAG, "capture failed: $it") }
        }
    }

    fun startCapture() = system.addPrimaryClipChangedListener(listener)

    fun stopCapture() = system.removePrimaryClipChangedListener(listener)

    /** The newest text items not yet taken from the candidate row. */
    suspend fun getRecentItems(limit: Int): List<ClipboardItem> =
        dao.observeAll().first().filter { !it.consumed && it.type == ClipboardEntry.TYPE_TEXT }
            .sortedByDescending { it.timestamp }.take(limit).map(::toItem)

    suspend fun markConsumed(id: Long) = dao.markConsumed(id)

    suspend fun imageUsage(): ImageUsage = ImageUsage(dao.countImages(), dao.totalImageBytes())

    /** Adds a clip to the history (a clip already there moves to the top), as the settings allow. */
    suspend fun capture(clip: ClipData) = writes.withLock {
        // A clip flagged sensitive is stored only when the sensitive-capture setting is on.
        // Because && binds tighter than ||, an empty clip returns whatever the setting is.
        val sensitive = clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
        if (clip.itemCount == 0 || sensitive && !SettingsPreferences.isClipboardSensitiveCaptureEnabled(context)) return@withLock
        val item = clip.getItemAt(0)
        val now = System.currentTimeMillis()
        val mime = clip.description.filterMimeTypes("image/*")?.firstOrNull()
        if (item.uri != null && mime != null) {
            if (!SettingsPreferences.isClipboardImageCaptureEnabled(context)) return@withLock
            captureImage(item.uri, mime, now)
        } else {
            val text = item.text?.toString()
            if (text.isNullOrBlank()) return@withLock
            // A text already in history keeps its id, so the REPLACE insert overwrites that row
            // with the new timestamp and a cleared consumed flag, moving it to the top instead of
            // adding a duplicate.
            val old = dao.findByText(text)
            dao.insert(old?.copy(timestamp = now, consumed = false) ?: ClipboardEntry(text = text, timestamp = now))
        }
        // Trimming runs after every stored clip: first to MAX_HISTORY unpinned rows, then to
        // MAX_IMAGES unpinned images, and only then are the files of removed image rows deleted.
        dao.trimUnpinned(MAX_HISTORY)
        dao.trimImages(MAX_IMAGES)
        deleteUnusedImages()
    }

    private suspend fun captureImage(uri: Uri, mime: String, now: Long) {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
        // The limit is in megabytes and computed in Long: a setting of 5 allows at most 5 * 1024 *
        // 1024 = 5242880 bytes.
        if (bytes.size > SettingsPreferences.getClipboardImageMaxMb(context) * 1024L * 1024L) return
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string used both as the file name and as the imageHash column.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val file = File(imageDir.apply { mkdirs() }, hash)
        if (!file.exists()) file.writeBytes(bytes)
        // A repeat image finds its file already written, so only its row's timestamp and consumed
        // flag change.
        val old = dao.findImageByHash(hash)
        if (old != null) {
            dao.insert(old.copy(timestamp = now, consumed = false))
            return
        }
        // inJustDecodeBounds reads only the dimensions without allocating pixels; bytes
        // BitmapFactory cannot decode leave outWidth and outHeight at -1.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        dao.insert(ClipboardEntry(text = "", timestamp = now, type = ClipboardEntry.TYPE_IMAGE, imagePath = file.path,
            imageHash = hash, mimeType = mime, sizeBytes = bytes.size.toLong(), width = bounds.outWidth, height = bounds.outHeight))
    }

    /** Removes image files that no row names any more. */
    private suspend fun deleteUnusedImages() {
        val used = dao.allImagePaths().toSet()
        imageDir.listFiles()?.filter { it.path !in used }?.forEach { it.delete() }
    }

    suspend fun setPinned(id: Long, pinned: Boolean) = dao.setPinned(id, pinned)

    suspend fun delete(id: Long) = writes.withLock {
        dao.deleteClipboardById(id)
        deleteUnusedImages()
    }

    /** Adds a quick-send item; the same text already there takes the new code instead. */
    suspend fun addQuickSend(text: String, code: String) {
        val now = System.currentTimeMillis()
        val old = dao.findQuickSendByText(text)
        if (old != null) dao.updateQuickSendItem(text, code, now, old.id)
        else dao.insert(ClipboardEntry(text = text, code = code, timestamp = now, isQuickSend = true))
        dao.trimQuickSend(MAX_QUICK_SEND)
    }

    suspend fun updateQuickSend(id: Long, text: String, code: String) =
        dao.updateQuickSendItem(text, code, System.currentTimeMillis(), id)

    suspend fun deleteQuickSend(id: Long) = dao.deleteQuickSendById(id)

    /** Every row, history and quick send, as a backup keeps them. */
    suspend fun allEntries(): List<ClipboardEntry> = dao.observeAll().first() + dao.observeQuickSend().first()

    /** Puts rows from a backup back; a row with the same id is replaced. */
    suspend fun restoreEntries(entries: List<ClipboardEntry>) = writes.withLock { entries.forEach { dao.insert(it) } }

    /**
     * Only image rows expose their path; a text row's imagePath column is NOT NULL in the schema,
     * so it is mapped to null here.
     */
    private fun toItem(e: ClipboardEntry) =
        ClipboardItem(e.id, e.text, e.code, e.isPinned, e.imagePath.takeIf { e.type == ClipboardEntry.TYPE_IMAGE })

    companion object {
        private const val TAG = "ClipboardManager"
        const val MAX_HISTORY = 100
        const val MAX_IMAGES = 30
        const val MAX_QUICK_SEND = 100

        @Volatile
        private var instance: ClipboardManager? = null

        // Double-checked locking on the @Volatile field; building from applicationContext keeps
        // the shared instance from holding an activity or service context.
        fun getInstance(context: Context): ClipboardManager = instance ?: synchronized(this) {
            instance ?: context.applicationContext.let { ClipboardManager(it, ClipboardDatabase.build(it).clipboardDao()) }
                .also { instance = it }
        }
    }
}
