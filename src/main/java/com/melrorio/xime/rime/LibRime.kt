/*
 * Maps librime's C API onto JNA: each Structure subclass mirrors one C struct in FieldOrder, and
 * LibRime names the exported functions. Callers fill a struct, pass it to a Get call, read its
 * Pointer fields as UTF-8, then hand it to the matching Free call.
 */
package com.melrorio.xime.rime

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.Structure

// librime's C API (rime_api.h, LP64 layouts) as JNA sees it. Output char* fields are Pointers read as UTF-8;
// data_size is RIME_STRUCT_INIT (sizeof minus the int itself).

@Structure.FieldOrder(
    "data_size", "shared_data_dir", "user_data_dir", "distribution_name", "distribution_code_name",
    "distribution_version", "app_name", "modules", "min_log_level", "log_dir", "prebuilt_data_dir", "staging_dir",
)
class RimeTraits : Structure() {
    @JvmField var data_size = 0
    @JvmField var shared_data_dir: String? = null
    @JvmField var user_data_dir: String? = null
    @JvmField var distribution_name: String? = null
    @JvmField var distribution_code_name: String? = null
    @JvmField var distribution_version: String? = null
    @JvmField var app_name: Pointer? = null
    @JvmField var modules: Pointer? = null
    @JvmField var min_log_level = 0
    @JvmField var log_dir: String? = null
    @JvmField var prebuilt_data_dir: String? = null
    @JvmField var staging_dir: String? = null
    /**
     * On LP64 with padding this struct takes 96 bytes, so data_size is 92.
     */
    init { setStringEncoding("UTF-8"); data_size = size() - 4 }
}

/**
 * This struct is embedded by value in RimeContext, so it has no data_size of its own.
 */
@Structure.FieldOrder("length", "cursor_pos", "sel_start", "sel_end", "preedit")
class RimeComposition : Structure() {
    @JvmField var length = 0
    @JvmField var cursor_pos = 0
    @JvmField var sel_start = 0
    @JvmField var sel_end = 0
    @JvmField var preedit: Pointer? = null
}

@Structure.FieldOrder("text", "comment", "reserved")
class RimeCandidate(p: Pointer? = null) : Structure(p) {
    @JvmField var text: Pointer? = null
    @JvmField var comment: Pointer? = null
    @JvmField var reserved: Pointer? = null
    init { if (p != null) read() }
}

@Structure.FieldOrder("ptr", "index", "candidate")
class RimeCandidateListIterator : Structure() {
    @JvmField var ptr: Pointer? = null
    @JvmField var index = 0
    /**
     * The candidate is held by value inside the iterator, so each RimeCandidateListNext overwrites
     * the same fields, and its text must be read before the next step.
     */
    @JvmField var candidate = RimeCandidate()
}

@Structure.FieldOrder("page_size", "page_no", "is_last_page", "highlighted_candidate_index", "num_candidates", "candidates", "select_keys")
class RimeMenu : Structure() {
    @JvmField var page_size = 0
    @JvmField var page_no = 0
    /**
     * JNA stores a boolean field as a 4-byte int, which matches Rime's int-based Bool and keeps
     * the later fields aligned.
     */
    @JvmField var is_last_page = false
    @JvmField var highlighted_candidate_index = 0
    @JvmField var num_candidates = 0
    @JvmField var candidates: Pointer? = null
    @JvmField var select_keys: Pointer? = null
}

@Structure.FieldOrder("data_size", "composition", "menu", "commit_text_preview", "select_labels")
class RimeContext : Structure() {
    @JvmField var data_size = 0
    /**
     * composition and menu are inline, so one RimeGetContext fills them both and one
     * RimeFreeContext releases the strings they point to.
     */
    @JvmField var composition = RimeComposition()
    @JvmField var menu = RimeMenu()
    @JvmField var commit_text_preview: Pointer? = null
    @JvmField var select_labels: Pointer? = null
    init { data_size = size() - 4 }
}

@Structure.FieldOrder("data_size", "text")
class RimeCommit : Structure() {
    @JvmField var data_size = 0
    @JvmField var text: Pointer? = null
    init { data_size = size() - 4 }
}

@Structure.FieldOrder(
    "data_size", "schema_id", "schema_name", "is_disabled", "is_composing", "is_ascii_mode",
    "is_full_shape", "is_simplified", "is_traditional", "is_ascii_punct",
)
class RimeStatus : Structure() {
    @JvmField var data_size = 0
    @JvmField var schema_id: Pointer? = null
    @JvmField var schema_name: Pointer? = null
    @JvmField var is_disabled = false
    @JvmField var is_composing = false
    @JvmField var is_ascii_mode = false
    @JvmField var is_full_shape = false
    @JvmField var is_simplified = false
    @JvmField var is_traditional = false
    @JvmField var is_ascii_punct = false
    init { data_size = size() - 4 }
}

@Structure.FieldOrder("schema_id", "name", "reserved")
class RimeSchemaListItem(p: Pointer? = null) : Structure(p) {
    @JvmField var schema_id: Pointer? = null
    @JvmField var name: Pointer? = null
    @JvmField var reserved: Pointer? = null
    init { if (p != null) read() }
}

@Structure.FieldOrder("size", "list")
class RimeSchemaList : Structure() {
    /**
     * size is a C size_t, 8 bytes on LP64, hence a Long that callers narrow to Int for toArray.
     */
    @JvmField var size = 0L
    @JvmField var list: Pointer? = null
}

interface RimeNotificationHandler : Callback {
    fun invoke(contextObject: Pointer?, sessionId: Long, messageType: Pointer?, messageValue: Pointer?)
}

/**
 * The method names must equal librime's exported symbols, since JNA binds them by name; hence the
 * suppressed naming warning.
 */
@Suppress("FunctionName")
interface LibRime : Library {
    fun RimeSetup(traits: RimeTraits)
    fun RimeInitialize(traits: RimeTraits)
    fun RimeFinalize()
    fun RimeSetNotificationHandler(handler: RimeNotificationHandler?, contextObject: Pointer?)
    fun RimeStartMaintenance(fullCheck: Boolean): Boolean
    fun RimeJoinMaintenanceThread()
    fun RimeSyncUserData(): Boolean
    fun RimeCreateSession(): Long
    fun RimeDestroySession(sessionId: Long): Boolean
    fun RimeFindSession(sessionId: Long): Boolean
    fun RimeCleanupAllSessions()
    fun RimeFindModule(moduleName: String): Pointer?
    fun RimeProcessKey(sessionId: Long, keycode: Int, mask: Int): Boolean
    fun RimeGetContext(sessionId: Long, context: RimeContext): Boolean
    fun RimeFreeContext(context: RimeContext): Boolean
    fun RimeGetCommit(sessionId: Long, commit: RimeCommit): Boolean
    fun RimeFreeCommit(commit: RimeCommit): Boolean
    fun RimeGetStatus(sessionId: Long, status: RimeStatus): Boolean
    fun RimeFreeStatus(status: RimeStatus): Boolean
    fun RimeGetSchemaList(list: RimeSchemaList): Boolean
    fun RimeFreeSchemaList(list: RimeSchemaList)
    fun RimeGetCurrentSchema(sessionId: Long, buffer: ByteArray, bufferSize: Long): Boolean
    fun RimeSelectSchema(sessionId: Long, schemaId: String): Boolean
    fun RimeClearComposition(sessionId: Long)
    fun RimeSetOption(sessionId: Long, option: String, value: Boolean)
    fun RimeGetOption(sessionId: Long, option: String): Boolean
    /**
     * Begin positions the iterator, each Next fills iterator.candidate and returns false past the
     * end, and End closes the walk.
     */
    fun RimeCandidateListBegin(sessionId: Long, iterator: RimeCandidateListIterator): Boolean
    fun RimeCandidateListNext(iterator: RimeCandidateListIterator): Boolean
    fun RimeCandidateListEnd(iterator: RimeCandidateListIterator)
    /**
     * Returns the RimeApi function table, whose entries RimeEngine reads at fixed byte offsets for
     * the functions that have no exported symbol.
     */
    fun rime_get_api(): Pointer
}
