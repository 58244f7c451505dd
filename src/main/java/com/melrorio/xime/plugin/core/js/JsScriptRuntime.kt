/*
 * Runs one plugin's QuickJS engine and turns Kotlin calls into JavaScript expressions evaluated on
 * it. start() defines the `__host` bindings, runs the bootstrap and the entry script, then runs
 * onLoad and launches two consumers, one for posted events and one for queued callback
 * expressions. Every evaluation here goes through guarded, which holds one mutex, so calls,
 * callbacks, events and the final engine close take turns. Arguments go in as JSON text from toJs,
 * and results come back as JSON strings from `__xout` that fromJs parses. stop() runs onUnload,
 * closes both queues, cancels the scope, then closes the engine under the lock.
 */
package com.melrorio.xime.plugin.core.js

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.binding.JsObject
import com.dokar.quickjs.binding.define
import com.melrorio.xime.plugin.core.js.http.HttpHostApi
import com.melrorio.xime.plugin.core.js.http.HttpResponse
import com.melrorio.xime.plugin.core.security.PluginErrorLog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * One plugin's QuickJS engine. The host bindings sit on `__host`; the bootstrap builds `xime`, `console` and `sse`
 * on them, and the entry script sets `globalThis.plugin`. Plugin methods are called by path on that object
 * (`emoji.query`) with one argument object. A script error never leaves the runtime: it goes to [PluginErrorLog]
 * and the call gives null. Results come back as ASCII-only JSON, since quickjs-kt 1.0.14 garbles characters
 * beyond U+FFFF (emoji) in the strings it hands to the JVM.
 */
class JsScriptRuntime(
    val pluginId: String,
    val pluginDir: File,
    val entryScript: String,
    val api: PluginHostApi,
    val httpHostApi: HttpHostApi? = null,
) {
    val engine: QuickJs = QuickJs.create(Dispatchers.Default)
    /**
     * stop() checks this before running onUnload.
     */
    var loaded = false
    /**
     * A caller fills this before callAsync and clears it afterwards, as the backup adapter does;
     * the pendingBinaryArg binding reads it by index.
     */
    val pendingBinaryArgs = mutableListOf<ByteArray>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Unlimited capacity means trySend in post and dispatchCallback fails only after stop() has
     * closed the channel, and that failure is dropped.
     */
    private val events = Channel<PluginEvent>(Channel.UNLIMITED)
    private val callbacks = Channel<String>(Channel.UNLIMITED)

    // Keeps the two evaluations of an async call (stash, then read) together.
    private val lock = Mutex()

    /** Registers the bindings, runs the bootstrap, the entry script and `onLoad`, then takes events. */
    suspend fun start(): Boolean = guarded("脚本加载失败", false) {
        // Inside the define block `this` is the builder, so the bindings get the runtime through
        // rt.
        val rt = this
        engine.define("__host") {
            function("log", LogBinding(rt))
            function("logError", LogErrorBinding(rt))
            // A missing key argument reaches configGet as "" through str.
            function("configGet") { api.configGet(str(it, 0)) }
            function("configSet", ConfigSetBinding(rt))
            function("configRemove", ConfigRemoveBinding(rt))
            // Async bindings reach the script as promises that resolve with asyncResult objects,
            // which the bootstrap's unwrap turns into a value or a thrown error.
            asyncFunction("resourceList", ResourceListBinding(rt))
            asyncFunction("httpRequest", HttpRequestBinding(rt))
            function("sseStart", SseStartBinding(rt))
            asyncFunction("gzip", GzipBinding(rt))
            asyncFunction("gunzip", GunzipAsyncBinding(rt))
            function("base64Decode", Base64DecodeBinding(rt))
            function("utf8Encode", Utf8EncodeBinding(rt))
            function("int32be", Int32beBinding(rt))
            function("pendingBinaryArg", PendingBinaryArgBinding(rt))
        }
        // The bootstrap must run before the entry script, which uses `xime` and `console`, and
        // before any outExpr, which needs `__xout`.
        BootstrapEvaluation(this, BOOTSTRAP).execute()
        // loadPlugin's answer is start's result; when it is false, neither onLoad nor the
        // consumers run.
        loadPlugin().also {
            if (it) {
                runLifecycle("onLoad")
                scope.launch { consumePluginEvents(events) }
                scope.launch {
                    // Each callback takes the lock on its own, so nothing runs until start
                    // returns. A failing callback is logged and the loop moves on to the next.
                    for (expr in callbacks) guarded("回调失败", null) { CallbackDispatchEvaluation(this@JsScriptRuntime, expr)() }
                }
            }
        }
    }

    suspend fun stop() {
        if (loaded) guarded("插件卸载失败", null) { runLifecycle("onUnload") }
        // Closing callbacks ends the consumer's for loop; cancelling the scope then stops both
        // consumers.
        events.close()
        callbacks.close()
        scope.cancel()
        // Taking the lock makes the close wait for any evaluation still in progress.
        lock.withLock { engine.close() }
    }

    fun post(event: PluginEvent) {
        events.trySend(event)
    }

    internal suspend fun invokeEventCallback(event: PluginEvent) {
        // The script's onEvent receives `{name, data}`; a plugin without onEvent is skipped by
        // slotExpr.
        val arg = toJs(mapOf("name" to event.name, "data" to event.data))
        guarded("事件 ${event.name} 处理失败", null) { EventCallbackEvaluation(this, slotExpr("onEvent", arg)).execute() }
    }

    /** Queues a call of a bootstrap callback (`sse.onData`) with positional arguments; they run in order. */
    fun dispatchCallback(path: String, args: List<Any?>) {
        // For example, ("sse.onData", [3, "hi"]) queues `globalThis.sse.onData(3,"hi")`, since
        // toJs writes numbers bare and strings quoted.
        callbacks.trySend("globalThis.$path(${args.joinToString(",") { toJs(it) }})")
    }

    /** Blocking call of a plugin method that answers at once; a missing method gives null. */
    fun call(path: String, args: Map<String, Any?> = emptyMap()): Any? = runBlocking {
        // runBlocking holds the calling thread while it waits for the lock, and the mutex is not
        // reentrant, so this must not be called from inside a guarded block. A missing method
        // evaluates to undefined, `__xout` turns that into null, and fromJs gives null; a script
        // error also gives null.
        fromJs(guarded("调用 $path 失败", null) { CallEvaluation(this@JsScriptRuntime, outExpr(slotExpr(path, toJs(args))))() })
    }

    /** Calls a plugin method that may return a promise, and waits for its value. */
    suspend fun callAsync(path: String, args: Map<String, Any?> = emptyMap()): Any? =
        fromJs(guarded("调用 $path 失败", null) { AsyncCallEvaluation(this, slotExpr(path, toJs(args)))() })

    /**
     * A script error reads as false.
     */
    suspend fun hasMethod(path: String): Boolean = guarded("检查 $path 失败", false) { hasMethodEvaluation(path) == true }

    /** Lets a plugin with candidate_transform reorder or replace the candidates; its answer is a list of items. */
    suspend fun transformCandidates(request: CandidateTransformRequest): CandidateTransformOutcome {
        val arg = toJs(mapOf(
            "inputText" to request.inputText, "preedit" to request.preedit, "asciiMode" to request.asciiMode,
            "candidates" to request.candidates.map { mapOf("text" to it.text, "comment" to it.comment) },
        ))
        // The Failed sentinel is checked by identity, so a script error stays distinct from a
        // script that returned nothing.
        val result = guarded<Any?>("候选变换失败", CandidateTransformOutcome.Failed) {
            transformCandidatesResult(outExpr(slotExpr("transformCandidates", arg)))
        }
        if (result === CandidateTransformOutcome.Failed) return CandidateTransformOutcome.Failed
        // A null result, or anything other than a JSON array, means the plugin gave no answer.
        val list = fromJs(result) as? List<*> ?: return CandidateTransformOutcome.NoResponse
        // Entries that are not objects are dropped. fromJson turns whole numbers into Long, hence
        // the Number cast: `{"engineIndex":2,"text":"a"}` becomes (2, "a", null).
        return CandidateTransformOutcome.Success(list.filterIsInstance<Map<*, *>>().map {
            CandidateTransformItem((it["engineIndex"] as? Number)?.toInt(), it["text"] as? String, it["comment"] as? String)
        })
    }

    /**
     * CancellationException is rethrown so cancellation still propagates; any other exception is
     * logged with its message, or with its toString when it has none, and the fallback is
     * returned.
     */
    private suspend fun <T> guarded(title: String, fallback: T, block: suspend () -> T): T = lock.withLock {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PluginErrorLog.logError(pluginId, title, e.message ?: e.toString())
            fallback
        }
    }

    /**
     * A missing or null argument gives "".
     */
    fun str(args: Array<Any?>, index: Int): String = args.getOrNull(index)?.toString().orEmpty()

    /**
     * A missing argument or one that is not a number gives 0.
     */
    fun num(args: Array<Any?>, index: Int): Number = args.getOrNull(index) as? Number ?: 0

    /** Bytes from a Uint8Array, an Int8Array or an array of numbers. */
    fun bytes(args: Array<Any?>, index: Int): ByteArray? = when (val v = args.getOrNull(index)) {
        is UByteArray -> v.asByteArray()
        is ByteArray -> v
        is List<*> -> ByteArray(v.size) { (v[it] as? Number)?.toByte() ?: 0 }
        else -> null
    }

    /**
     * A value that is not a map gives no headers; keys and values are turned into strings.
     */
    fun headersFrom(value: Any?): Map<String, String> =
        (value as? Map<*, *>)?.entries?.associate { "${it.key}" to "${it.value}" }.orEmpty()

    /**
     * Big-endian: 0x01020304 gives [1, 2, 3, 4], and -1 gives four 0xFF bytes.
     */
    fun int32be(value: Int): UByteArray = UByteArray(4) { ((value ushr (24 - 8 * it)) and 0xFF).toUByte() }

    fun gzip(data: UByteArray): UByteArray? = runCatching {
        // toByteArray is taken after use has closed the gzip stream, so the trailer is already
        // written. A failure gives null.
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(data.asByteArray()) } }.toByteArray().asUByteArray()
    }.getOrNull()

    fun gunzip(data: ByteArray): UByteArray? = runCatching {
        // Input that is not valid gzip gives null instead of throwing.
        GZIPInputStream(data.inputStream()).use { it.readBytes() }.asUByteArray()
    }.getOrNull()

    /** The object an async binding resolves with; the bootstrap turns `ok = false` into a thrown error. */
    fun asyncResult(ok: Boolean, errorCode: String, errorMessage: String?, value: Any? = null): Any? =
        JsObject(mapOf("ok" to ok, "errorCode" to errorCode, "errorMessage" to errorMessage, "value" to value))

    fun httpRequestResult(api: HttpHostApi?, response: HttpResponse?): Any? = when {
        api == null -> asyncResult(ok = false, errorCode = "E_NO_HTTP", errorMessage = "该插件不能联网")
        response == null -> asyncResult(ok = false, errorCode = "E_IO", errorMessage = "请求失败")
        else -> asyncResult(
            ok = true, errorCode = "", errorMessage = null,
            value = JsObject(mapOf("status" to response.status, "headers" to JsObject(response.headers), "body" to response.body)),
        )
    }

    /**
     * The async wrapper stores `{v}` or `{e}` in `__xa`, and the expression itself yields
     * undefined. The read expects the promise to have settled by the time this evaluation returns.
     */
    fun asyncStashExpr(invokeExpr: String): String =
        "globalThis.__xa = undefined; (async () => { try { globalThis.__xa = { v: await ($invokeExpr) }; }" +
            " catch (e) { globalThis.__xa = { e: String(e && e.stack || e) }; } })(); undefined"

    /**
     * Clearing `__xa` keeps the next call from reading an old result; a stored error is rethrown
     * with its stack text, so guarded logs it.
     */
    fun asyncReadExpr(): String =
        "(() => { const r = globalThis.__xa; globalThis.__xa = undefined;" +
            " if (!r) throw new Error('no result: the promise did not settle'); if ('e' in r) throw new Error(r.e); return ${outExpr("r.v")}; })()"

    /**
     * For example, "emoji.query" with `{}` gives `(typeof globalThis.plugin?.emoji?.query ===
     * 'function' ? globalThis.plugin.emoji.query({}) : undefined)`.
     */
    fun slotExpr(name: String, argsJs: String): String =
        "(${functionGuardExpr(name)} ? globalThis.plugin.$name(${argsJs.ifEmpty { "{}" }}) : undefined)"

    private fun outExpr(valueExpr: String) = "globalThis.__xout($valueExpr)"

    /**
     * Optional chaining turns a missing object along the path into undefined instead of an error.
     */
    fun functionGuardExpr(path: String): String = "(typeof globalThis.plugin?.${path.replace(".", "?.")} === 'function')"

    companion object {
        /** Turns the engine's values into plain Kotlin: JS objects to maps, arrays to lists. */
        fun jsToKotlin(value: Any?): Any? = when (value) {
            is Map<*, *> -> value.entries.associate { "${it.key}" to jsToKotlin(it.value) }
            is List<*> -> value.map { jsToKotlin(it) }
            else -> value
        }

        fun toJs(value: Any?): String = toJson(value).toString()

        /**
         * Only strings are parsed; any other engine value gives null.
         */
        private fun fromJs(out: Any?): Any? = (out as? String)?.let { fromJson(Json.parseToJsonElement(it)) }

        /**
         * Quoted JSON stays a String even when it spells "true". Other primitives become Boolean,
         * then Long, then Double: 3 becomes 3L and 3.5 becomes 3.5.
         */
        private fun fromJson(e: JsonElement): Any? = when (e) {
            is JsonObject -> e.mapValues { fromJson(it.value) }
            is JsonArray -> e.map { fromJson(it) }
            is JsonNull -> null
            is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.double
        }

        /**
         * Values of other types, and map keys, are written as their toString text.
         */
        private fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Map<*, *> -> JsonObject(v.entries.associate { "${it.key}" to toJson(it.value) })
            is Iterable<*> -> JsonArray(v.map { toJson(it) })
            else -> JsonPrimitive(v.toString())
        }

        private val BOOTSTRAP = """
            (() => {
              const h = globalThis.__host;
              globalThis.__xout = (v) => v === undefined ? null
                : JSON.stringify(v).replace(/[\u007f-\uffff]/g, (c) => '\\u' + c.charCodeAt(0).toString(16).padStart(4, '0'));
              const unwrap = async (p) => { const r = await p; if (!r.ok) throw new Error(r.errorCode + ': ' + r.errorMessage); return r.value; };
              const text = (a) => a.map(String).join(' ');
              globalThis.console = { log: (...a) => h.log(text(a)), warn: (...a) => h.log(text(a)), error: (...a) => h.logError(text(a)) };
              const sessions = {};
              const end = (sid) => { const s = sessions[sid] || {}; delete sessions[sid]; return s; };
              globalThis.sse = {
                onData: (sid, t) => sessions[sid]?.onData?.(t),
                onDone: (sid, t) => end(sid).onDone?.(t),
                onError: (sid, m) => end(sid).onError?.(m),
              };
              globalThis.xime = {
                log: (m) => h.log(m), logError: (m) => h.logError(m),
                config: { get: (k) => h.configGet(k), set: (k, v) => h.configSet(k, String(v)), remove: (k) => h.configRemove(k) },
                resources: { list: (p) => unwrap(h.resourceList(p || '')) },
                http: {
                  request: (o) => unwrap(h.httpRequest(o.method || 'GET', o.url, o.headers || {}, o.timeoutMs || 0)),
                  sse: (o, handlers) => { const sid = h.sseStart(o.method || 'GET', o.url, o.headers || {}, o.body || ''); sessions[sid] = handlers || {}; return sid; },
                },
                bytes: {
                  gzip: (b) => unwrap(h.gzip(b)), gunzip: (b) => unwrap(h.gunzip(b)),
                  base64Decode: (s) => h.base64Decode(s), utf8Encode: (s) => h.utf8Encode(s),
                  int32be: (n) => h.int32be(n), pendingArg: (i) => h.pendingBinaryArg(i),
                },
              };
            })();
        """.trimIndent()
    }
}
