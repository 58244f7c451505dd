/*
 * Exercises backup archives, cloud backup, word sync and clipboard sync against the Robolectric
 * application, with sample plugins from test resources acting as the remote side. Tests type words
 * into a deployed RimeEngine so its user dictionary has entries, write or upload archives, wipe
 * local state, then check that restoring or merging brings back settings, clipboard rows and
 * words. Helpers build zips and Rime user-dictionary snapshots from another user_id.
 */
package com.melrorio.xime.settings

import android.content.ClipData
import android.content.Context
import android.net.Uri
import com.melrorio.xime.clipboard.ClipboardManager
import com.melrorio.xime.clipboard.ClipboardSync
import com.melrorio.xime.plugin.ExtensionManager
import com.melrorio.xime.plugin.core.api.BackupPlugin
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.rime.RimeEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupSyncTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the Rime folder is looked up again on every use.
     */
    private val rimeDir get() = SchemaManager.getRimeDir(context)

    /**
     * Deploy failure fails the test at once, before any typing.
     */
    private fun engine() = RimeEngine(context).apply { assertTrue(deploy()) }

    /**
     * Each character is sent by its code, then space commits the first candidate, which puts the
     * word into the user dictionary.
     */
    private fun RimeEngine.type(keys: String) {
        keys.forEach { processKey(it.code) }
        processKey(RimeEngine.KEY_SPACE)
    }

    /**
     * Resolves the plugin through the classpath and returns its id; a missing resource or a failed
     * install fails through the !! operators.
     */
    private suspend fun install(name: String) =
        ExtensionManager.installPlugin(context, File(javaClass.getResource("/plugins/$name")!!.toURI()))!!.id

    /**
     * Each pair becomes one entry, with the name first and the bytes second, written into a fresh
     * temp file.
     */
    private fun zip(vararg files: Pair<String, ByteArray>) = File.createTempFile("snap", ".zip").apply {
        ZipOutputStream(outputStream()).use { z -> files.forEach { (n, b) -> z.putNextEntry(ZipEntry(n)); z.write(b) } }
    }

    /**
     * Joins the text of all entries in order with no separator; callers only search it for
     * substrings.
     */
    private fun unzip(bytes: ByteArray) = ZipInputStream(bytes.inputStream()).use { z ->
        generateSequence { z.nextEntry }.joinToString("") { z.readBytes().decodeToString() }
    }

    /**
     * Builds a userdb text snapshot header naming luna_pinyin, tick 9 and user_id "other",
     * followed by one line for each entry.
     */
    private fun snapshot(vararg entries: String) = ("# Rime user dictionary\n#@/db_name\tluna_pinyin\n#@/db_type\tuserdb\n" +
        "#@/tick\t9\n#@/user_id\tother\n" + entries.joinToString("") { "$it\n" }).toByteArray()

    /**
     * The set of folders under rime/sync; comparing it before and after an engine start shows
     * which folder that start created.
     */
    private fun syncDirs() = File(rimeDir, "sync").listFiles { f -> f.isDirectory }.orEmpty().toSet()

    /** The clipboard manager is one per process, so its rows would reach the next test. */
    @After
    fun clearClipboard() = runBlocking {
        val clipboard = ClipboardManager.getInstance(context)
        // Each id is removed from both the regular and the quick-send lists.
        clipboard.allEntries().forEach { clipboard.delete(it.id); clipboard.deleteQuickSend(it.id) }
    }

    @Test
    fun archiveBringsBackSettingsWordsAndClipboardAfterAWipe() = runBlocking {
        val engine = engine()
        // "ceshi" commits 測試, the word looked for after the restore.
        engine.type("ceshi")
        // 7 marks the setting, so it can be told apart from a default after the wipe.
        SettingsPreferences.setClipboardImageMaxMb(context, 7)
        val clipboard = ClipboardManager.getInstance(context)
        clipboard.capture(ClipData.newPlainText("t", "copied text"))
        clipboard.addQuickSend("quick", "q")
        val archive = File(context.cacheDir, "backup.zip")
        assertTrue(BackupManager.writeArchive(context, archive))

        engine.release()
        // The engine is released before its folder is deleted; preferences and clipboard rows are
        // wiped too, so every later value must come from the archive.
        File(context.filesDir, "rime").deleteRecursively()
        SettingsPreferences.prefs(context).edit().clear().commit()
        clipboard.allEntries().forEach { clipboard.delete(it.id); clipboard.deleteQuickSend(it.id) }

        assertTrue(BackupManager.importLocal(context, Uri.fromFile(archive)).isSuccess)
        assertEquals(7, SettingsPreferences.getClipboardImageMaxMb(context))
        // The captured text is listed before the quick-send entry.
        assertEquals(listOf("copied text", "quick"), clipboard.allEntries().map { it.text })
        val restored = syncDirs()
        engine().release() // the restored snapshots merge when the engine starts
        // The restart must add exactly one new folder, or single() fails; that folder holds this
        // device's own snapshot.
        val own = (syncDirs() - restored).single()
        assertTrue("測試" in File(own, "luna_pinyin.userdb.txt").readText())
    }

    @Test
    fun wordSyncMergesAnotherDevicesSnapshotThroughThePlugin() = runBlocking {
        val engine = engine()
        engine.type("ceshi")
        engine.type("shuru")
        val plugin = ExtensionManager.getPluginById(install("sample-backup")) as BackupPlugin
        // The other device's snapshot has 測試 with count 5 and 你好 with count 2.
        val other = zip("luna_pinyin.userdb.txt" to snapshot("ce shi \t測試\tc=5 d=1 t=9", "ni hao \t你好\tc=2 d=1 t=9"))
        assertTrue(plugin.upload("rime-sync-other.zip", other.readBytes()).ok)

        // With one other snapshot uploaded, syncWords is expected to return 1.
        assertEquals(1, SyncManager.syncWords(context, plugin))
        // After the sync, the plugin holds exactly one more snapshot, this device's upload, found
        // by its different name.
        val mine = SyncManager.listRemoteSnapshots(plugin).map { it.name }.single { it != "rime-sync-other.zip" }
        val merged = unzip(plugin.download(mine)!!)
        assertTrue("ce shi \t測試\tc=5 " in merged) // the larger count of the two
        assertTrue("ni hao \t你好\t" in merged) // the other device's word
        assertTrue("shu ru \t輸入\t" in merged) // this device's own word stays
        engine.release()
    }

    @Test
    fun cloudBackupListDeleteAndRestoreRunThroughThePlugin() = runBlocking {
        val engine = engine()
        val plugin = ExtensionManager.getPluginById(install("sample-backup")) as BackupPlugin
        // "first" marks the schema setting that the restore must bring back.
        SettingsPreferences.setCurrentSchema(context, "first")
        assertTrue(BackupManager.backupToCloud(context, plugin).ok)
        val name = BackupManager.listRemote(plugin)!!.single().name
        // A backup archive's name is not recognized as a sync entry.
        assertFalse(SyncManager.isRemoteSyncEntry(name))
        assertTrue(plugin.delete(name))
        // A second delete of the same name returns false, and the listing is then an empty list
        // rather than null.
        assertFalse(plugin.delete(name))
        assertEquals(emptyList<String>(), BackupManager.listRemote(plugin))

        assertTrue(BackupManager.backupToCloud(context, plugin).ok)
        SettingsPreferences.setCurrentSchema(context, "second")
        // Changing to "second" before the restore shows that the restore rewrites the setting.
        assertTrue(BackupManager.restoreRemote(context, plugin, BackupManager.listRemote(plugin)!!.single().name).isSuccess)
        assertEquals("first", SettingsPreferences.getCurrentSchema(context))
        // An unknown name gives a failed Result rather than an exception.
        assertTrue(BackupManager.restoreRemote(context, plugin, "missing.zip").isFailure)
        engine.release()
    }

    @Test
    fun archivesWithoutMetadataOrWithPathsOutsideAreRefused() = runBlocking {
        // An archive without the META entry is refused, and the error names that entry.
        val noMeta = BackupManager.importLocal(context, Uri.fromFile(zip("files/rime/a.yaml" to byteArrayOf(1))))
        assertTrue(noMeta.exceptionOrNull()!!.message!!.contains(BackupManager.META))
        // An entry whose path climbs out of files/ is refused with its path in the message, and no
        // file x appears two levels above filesDir.
        val escape = BackupManager.importLocal(context, Uri.fromFile(zip(BackupManager.META to byteArrayOf(), "files/../../x" to byteArrayOf(1))))
        assertTrue(escape.exceptionOrNull()!!.message!!.contains("files/../../x"))
        assertFalse(File(context.filesDir.parentFile!!.parentFile, "x").exists())
    }

    @Test
    fun clipboardSyncPushesCopiedTextAndTakesInIncomingText() = runBlocking {
        val id = install("sample-clipboard-sync")
        val store = PrefsPluginConfigStore(context, id)
        // The plugin's "inbox" config holds a JSON array of texts that it hands to the keyboard.
        store.set("inbox", """["from elsewhere"]""")
        SettingsPreferences.setClipboardSyncEnabled(context, true)
        val clipboard = ClipboardManager.getInstance(context)
        // A separate scope runs the sync's background work and is cancelled at the end.
        val scope = CoroutineScope(Dispatchers.Default)
        ClipboardSync.update(context, scope)
        // Polls every 50 ms; withTimeout throws after 5 seconds, which fails the test.
        withTimeout(5000) { while (clipboard.allEntries().none { it.text == "from elsewhere" }) delay(50) }
        clipboard.capture(ClipData.newPlainText("t", "copied here"))
        // A local copy must show up in the plugin's "sent" key as a one-element JSON array.
        withTimeout(5000) { while (store.get("sent") != """["copied here"]""") delay(50) }
        scope.cancel()
    }
}
