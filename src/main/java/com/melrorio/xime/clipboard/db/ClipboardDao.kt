/*
 * Declares the Room queries over the single ClipboardEntry table, which holds history rows and
 * quick-send rows side by side, told apart by isQuickSend in most queries. Flows feed the visible
 * lists, suspend lookups serve deduplication by text or image hash and image accounting, and the
 * trim deletes cap row counts after inserts.
 */
package com.melrorio.xime.clipboard.db

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import kotlinx.coroutines.flow.Flow

/** History rows have isQuickSend = 0; quick-send rows have isQuickSend = 1. */
@Dao
interface ClipboardDao {
    /**
     * REPLACE deletes a row with the same primary key before inserting, which is how a re-copied
     * item keeps its id but takes a new timestamp.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: ClipboardEntry): Long

    @Query("UPDATE ClipboardEntry SET isPinned = ? WHERE id = ?")
    suspend fun setPinned(id: Long, pinned: Boolean)

    /**
     * isPinned DESC puts pinned rows (1) before unpinned ones (0), with the newest first within
     * each group.
     */
    @Query("SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 ORDER BY isPinned DESC, timestamp DESC")
    fun observeAll(): Flow<List<ClipboardEntry>>

    @Query("SELECT * FROM ClipboardEntry WHERE isQuickSend = 1 ORDER BY timestamp DESC")
    fun observeQuickSend(): Flow<List<ClipboardEntry>>

    @Query("SELECT * FROM ClipboardEntry WHERE type = 'image' ORDER BY timestamp DESC")
    suspend fun allImages(): List<ClipboardEntry>

    @Query("SELECT imagePath FROM ClipboardEntry WHERE type = 'image'")
    suspend fun allImagePaths(): List<String>

    @Query("SELECT * FROM ClipboardEntry WHERE id = ?")
    suspend fun findById(id: Long): ClipboardEntry?

    @Query("SELECT * FROM ClipboardEntry WHERE id IN (:ids)")
    suspend fun findByIds(ids: List<Long>): List<ClipboardEntry>

    /**
     * Matches only text rows of the history, so the same text in quick send, or an image row's
     * empty text, is never found here.
     */
    @Query("SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 AND type = 'text' AND text = ? LIMIT 1")
    suspend fun findByText(text: String): ClipboardEntry?

    @Query("SELECT * FROM ClipboardEntry WHERE isQuickSend = 1 AND text = ? LIMIT 1")
    suspend fun findQuickSendByText(text: String): ClipboardEntry?

    @Query("SELECT * FROM ClipboardEntry WHERE isQuickSend = 0 AND type = 'image' AND imageHash = ? LIMIT 1")
    suspend fun findImageByHash(hash: String): ClipboardEntry?

    @Query("SELECT COUNT(*) FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0")
    suspend fun countUnpinned(): Int

    /**
     * No filter on isQuickSend or isPinned, so every image row counts.
     */
    @Query("SELECT COUNT(*) FROM ClipboardEntry WHERE type = 'image'")
    suspend fun countImages(): Int

    @Query("SELECT COUNT(*) FROM ClipboardEntry WHERE isQuickSend = 1")
    suspend fun countQuickSend(): Int

    /**
     * SUM over no rows is NULL, so COALESCE turns an empty image set into 0.
     */
    @Query("SELECT COALESCE(SUM(sizeBytes), 0) FROM ClipboardEntry WHERE type = 'image'")
    suspend fun totalImageBytes(): Long

    /** Keeps the newest [limit] unpinned history rows. */
    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 ORDER BY timestamp DESC LIMIT ?)")
    suspend fun trimUnpinned(limit: Int)

    /** Keeps the newest [limit] unpinned history images. */
    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND type = 'image' AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0 AND type = 'image' ORDER BY timestamp DESC LIMIT ?)")
    suspend fun trimImages(limit: Int)

    /** Keeps the newest [limit] quick-send rows. */
    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 1 AND id NOT IN (SELECT id FROM ClipboardEntry WHERE isQuickSend = 1 ORDER BY timestamp DESC LIMIT ?)")
    suspend fun trimQuickSend(limit: Int)

    /**
     * A consumed row is skipped by getRecentItems until a later copy of the same text clears the
     * flag again.
     */
    @Query("UPDATE ClipboardEntry SET consumed = 1 WHERE id = ?")
    suspend fun markConsumed(id: Long)

    /**
     * The isQuickSend guard makes the id of a history row match nothing.
     */
    @Query("UPDATE ClipboardEntry SET text = ?, code = ?, timestamp = ? WHERE id = ? AND isQuickSend = 1")
    suspend fun updateQuickSendItem(text: String, code: String, now: Long, id: Long)

    @Query("DELETE FROM ClipboardEntry WHERE id = ? AND isQuickSend = 0")
    suspend fun deleteClipboardById(id: Long)

    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND id IN (:ids)")
    suspend fun deleteClipboardByIds(ids: List<Long>)

    @Query("DELETE FROM ClipboardEntry WHERE type = 'image' AND id IN (:ids)")
    suspend fun deleteImageByIds(ids: List<Long>)

    @Query("DELETE FROM ClipboardEntry WHERE id = ? AND isQuickSend = 1")
    suspend fun deleteQuickSendById(id: Long)

    /**
     * Pinned history rows and every quick-send row survive.
     */
    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 0 AND isPinned = 0")
    suspend fun clearUnpinned()

    @Query("DELETE FROM ClipboardEntry WHERE isQuickSend = 0")
    suspend fun clearAllClipboard()

    /**
     * Touches only rows; image files under clipboard_images are not removed by it.
     */
    @Query("DELETE FROM ClipboardEntry")
    suspend fun deleteAll()
}
