package com.melrorio.xime.rime

import android.content.Context
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SettingsPreferences
import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File

/** Rime's composition as the candidate bar shows it: one page of candidates. */
data class RimeMenuState(
    val preedit: String = "",
    val input: String = "",
    val candidates: List<String> = emptyList(),
    val comments: List<String> = emptyList(),
    val pageNo: Int = 0,
    val isLastPage: Boolean = true,
)

/**
 * The Rime engine (librime through JNA): deploys the schemas into the app's rime folder, holds one
 * session, and turns keys and candidate picks into compositions and committed text.
 */
class RimeEngine(private val context: Context) {
    companion object {
        /** Rime's shared data: on this JVM host, Debian's rime-data packages; the app's rime folder holds the rest. */
        var sharedDataDir = "/usr/share/rime-data"

        const val KEY_SPACE = 0x20
        const val KEY_BACKSPACE = 0xff08
        const val KEY_RETURN = 0xff0d
        const val KEY_PAGE_UP = 0xff55
        const val KEY_PAGE_DOWN = 0xff56

        // Offsets of RimeApi's function pointers that librime exports no plain symbol for (LP64).
        private const val API_GET_INPUT = 560L
        private const val API_SELECT_CANDIDATE = 576L
        private const val API_SELECT_ON_PAGE = 600L
        private const val API_DELETE_CANDIDATE = 696L
        private const val API_DELETE_ON_PAGE = 704L
        // RimeModule's get_api, and RimeLeversApi's user-dictionary export and import (rime_levers_api.h).
        private const val MODULE_GET_API = 32L
        private const val LEVERS_EXPORT_USER_DICT = 240L
        private const val LEVERS_IMPORT_USER_DICT = 248L

        // Rime is finalized as the process exits, before librime's exit-time destructors run (its plugins' objects crash them).
        private val lib: LibRime by lazy {
            Native.load("librime.so.1", LibRime::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
                .also { rime -> Runtime.getRuntime().addShutdownHook(Thread { rime.RimeFinalize() }) }
        }

        private fun Pointer?.utf8(): String = this?.getString(0, "UTF-8").orEmpty()

        /** Marks snapshots under rime/sync that wait for the next engine start to be merged. */
        const val SYNC_PENDING = "sync/.pending"

        /** The engine with an open session (the keyboard's), for the settings' word sync; null while none is. */
        @Volatile
        var active: RimeEngine? = null
            private set
    }

    private var session = 0L

    val isReady: Boolean get() = session != 0L

    /** Writes the enabled schema list, deploys, and opens the session; false when Rime can't start. */
    @Synchronized
    fun deploy(): Boolean {
        val userDir = SchemaManager.getRimeDir(context).apply { mkdirs() }
        File(userDir, "default.custom.yaml").writeText(
            "patch:\n  schema_list:\n" + SchemaManager.getEnabledSchemas(context).joinToString("") { "    - schema: $it\n" },
        )
        val traits = RimeTraits().apply {
            shared_data_dir = sharedDataDir
            user_data_dir = userDir.absolutePath
            distribution_name = "Xime"
            distribution_code_name = "xime"
            distribution_version = "1"
            app_name = Native.malloc(16).let { Pointer(it) }.apply { setString(0, "rime.xime") }
            min_log_level = 2
            log_dir = File(context.cacheDir, "rime-logs").apply { mkdirs() }.absolutePath
        }
        // RimeSetup starts glog, which aborts the process when started twice: guard it JVM-wide.
        synchronized(System.getProperties()) {
            if (System.getProperty("xime.rime.setup") == null) {
                lib.RimeSetup(traits)
                System.setProperty("xime.rime.setup", "1")
            }
        }
        // Rime keeps the user folder of its last start, and sessions opened before a deploy stop giving
        // candidates: stop it (closing every session of the process; the other engines open new ones on
        // their next key, reviveSession) and start it on this folder.
        lib.RimeFinalize()
        lib.RimeInitialize(traits)
        if (lib.RimeStartMaintenance(true)) lib.RimeJoinMaintenanceThread()
        session = lib.RimeCreateSession()
        if (session != 0L) active = this
        if (File(userDir, SYNC_PENDING).delete()) syncUserData()
        return session != 0L
    }

    /**
     * Rime's user-dictionary sync: merges every snapshot under rime/sync/<installation>/ into the user dictionaries
     * and writes this installation's own snapshots there. It closes all sessions, so one is opened again.
     */
    @Synchronized
    fun syncUserData(): Boolean {
        val schema = getCurrentSchema()
        val started = lib.RimeSyncUserData()
        lib.RimeJoinMaintenanceThread()
        session = lib.RimeCreateSession()
        schema?.let { switchSchema(it) }
        return started && session != 0L
    }

    @Synchronized
    fun release() {
        if (session != 0L) lib.RimeDestroySession(session)
        session = 0L
        if (active === this) active = null
        lib.RimeFinalize()
    }

    @Synchronized
    fun processKey(keycode: Int, mask: Int = 0): RimeProcessResult {
        reviveSession()
        if (session == 0L) return RimeProcessResult(false)
        val handled = lib.RimeProcessKey(session, keycode, mask)
        return RimeProcessResult(handled, takeCommit())
    }

    /** Picks a candidate of the current page. */
    fun selectCandidateOnPage(index: Int): RimeProcessResult = callApi(API_SELECT_ON_PAGE, index)

    /** Picks a candidate by its index among all candidates. */
    fun selectCandidate(index: Int): RimeProcessResult = callApi(API_SELECT_CANDIDATE, index)

    fun deleteCandidateOnPage(index: Int): Boolean = callApi(API_DELETE_ON_PAGE, index).handled

    fun deleteCandidate(index: Int): Boolean = callApi(API_DELETE_CANDIDATE, index).handled

    @Synchronized
    private fun callApi(offset: Long, index: Int): RimeProcessResult {
        if (session == 0L) return RimeProcessResult(false)
        val fn = Function.getFunction(lib.rime_get_api().getPointer(offset))
        val handled = fn.invokeInt(arrayOf<Any>(session, index.toLong())) != 0
        return RimeProcessResult(handled, takeCommit())
    }

    private fun takeCommit(): String {
        val commit = RimeCommit()
        if (!lib.RimeGetCommit(session, commit)) return ""
        return commit.text.utf8().also { lib.RimeFreeCommit(commit) }
    }

    /** Writes user dictionary [dictName] to [file] as "word\tcode\tweight" lines; the number of words, or -1. */
    fun exportUserDict(dictName: String, file: File): Int = userDictCall(LEVERS_EXPORT_USER_DICT, dictName, file)

    /** Merges [file]'s "word\tcode\tweight" lines into user dictionary [dictName]; a negative weight deletes the word. */
    fun importUserDict(dictName: String, file: File): Int = userDictCall(LEVERS_IMPORT_USER_DICT, dictName, file)

    /** Rime opens a user dictionary only while no session holds it, so every session of the process closes first. */
    @Synchronized
    private fun userDictCall(offset: Long, dictName: String, file: File): Int {
        lib.RimeCleanupAllSessions()
        val levers = Function.getFunction(lib.RimeFindModule("levers")!!.getPointer(MODULE_GET_API)).invokePointer(arrayOf())
        return Function.getFunction(levers.getPointer(offset)).invokeInt(arrayOf<Any>(dictName, file.absolutePath))
            .also { reviveSession() }
    }

    /** A new session on the saved schema, when another engine of the process closed this one's ([deploy], [userDictCall]). */
    private fun reviveSession() {
        if (session == 0L || lib.RimeFindSession(session)) return
        session = lib.RimeCreateSession()
        if (session != 0L) lib.RimeSelectSchema(session, SettingsPreferences.getCurrentSchema(context))
    }

    @Synchronized
    fun getMenuState(): RimeMenuState {
        if (session == 0L) return RimeMenuState()
        val ctx = RimeContext()
        if (!lib.RimeGetContext(session, ctx)) return RimeMenuState()
        val menu = ctx.menu
        val items = if (menu.num_candidates > 0 && menu.candidates != null) {
            RimeCandidate(menu.candidates).toArray(menu.num_candidates).map { it as RimeCandidate }
        } else emptyList()
        val input = Function.getFunction(lib.rime_get_api().getPointer(API_GET_INPUT))
            .invokePointer(arrayOf<Any>(session)).utf8()
        return RimeMenuState(
            preedit = ctx.composition.preedit.utf8(),
            input = input,
            candidates = items.map { it.text.utf8() },
            comments = items.map { it.comment.utf8() },
            pageNo = menu.page_no,
            isLastPage = menu.is_last_page,
        ).also { lib.RimeFreeContext(ctx) }
    }

    /** All of the composition's candidates, past the current page, as (text, comment); at most [limit]. */
    @Synchronized
    fun getAllCandidates(limit: Int = 200): List<Pair<String, String>> {
        val iterator = RimeCandidateListIterator()
        if (session == 0L || !lib.RimeCandidateListBegin(session, iterator)) return emptyList()
        val all = mutableListOf<Pair<String, String>>()
        while (all.size < limit && lib.RimeCandidateListNext(iterator)) all += iterator.candidate.text.utf8() to iterator.candidate.comment.utf8()
        lib.RimeCandidateListEnd(iterator)
        return all
    }

    @Synchronized
    fun isComposing(): Boolean {
        if (session == 0L) return false
        val status = RimeStatus()
        if (!lib.RimeGetStatus(session, status)) return false
        return status.is_composing.also { lib.RimeFreeStatus(status) }
    }

    /** The current schema's display name, e.g. 朙月拼音. */
    @Synchronized
    fun getCurrentSchemaName(): String {
        if (session == 0L) return ""
        val status = RimeStatus()
        if (!lib.RimeGetStatus(session, status)) return ""
        return status.schema_name.utf8().also { lib.RimeFreeStatus(status) }
    }

    @Synchronized
    fun clearComposition() {
        if (session != 0L) lib.RimeClearComposition(session)
    }

    @Synchronized
    fun getAvailableSchemas(): List<String> {
        val list = RimeSchemaList()
        if (!lib.RimeGetSchemaList(list)) return emptyList()
        val ids = if (list.size > 0 && list.list != null) {
            RimeSchemaListItem(list.list).toArray(list.size.toInt()).map { (it as RimeSchemaListItem).schema_id.utf8() }
        } else emptyList()
        lib.RimeFreeSchemaList(list)
        return ids
    }

    @Synchronized
    fun getCurrentSchema(): String? {
        if (session == 0L) return null
        val buffer = ByteArray(256)
        if (!lib.RimeGetCurrentSchema(session, buffer, buffer.size.toLong())) return null
        return String(buffer, 0, buffer.indexOf(0).takeIf { it >= 0 } ?: buffer.size, Charsets.UTF_8)
    }

    @Synchronized
    fun switchSchema(schemaId: String): Boolean = session != 0L && lib.RimeSelectSchema(session, schemaId)

    @Synchronized
    fun setOption(option: String, value: Boolean) {
        if (session != 0L) lib.RimeSetOption(session, option, value)
    }

    @Synchronized
    fun getOption(option: String): Boolean = session != 0L && lib.RimeGetOption(session, option)
}
