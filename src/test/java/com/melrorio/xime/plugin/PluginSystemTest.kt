/*
 * Tests the plugin system end to end. JsScriptRuntime bindings and error handling are checked with
 * inline scripts. ExtensionManager installs sample plugins from folders and zips, which then run
 * through the ToolPlugin and EmojiPlugin interfaces. runtime builds a temporary plugin folder with
 * main.js and an empty res directory and connects it to a PluginHostApi over the plugin's config
 * store. HTTP fetch and streaming are served by a local HttpServer, and events and candidate
 * transforms go through PluginManager.
 */
package com.melrorio.xime.plugin

import android.content.Context
import com.melrorio.xime.plugin.core.api.EmojiPlugin
import com.melrorio.xime.plugin.core.api.EmojiQuery
import com.melrorio.xime.plugin.core.api.ToolPlugin
import com.melrorio.xime.plugin.core.config.IPluginConfigurable
import com.melrorio.xime.plugin.core.config.PrefsPluginConfigStore
import com.melrorio.xime.plugin.core.config.UiNodeType
import com.melrorio.xime.plugin.core.js.CandidateTransformCandidate
import com.melrorio.xime.plugin.core.js.CandidateTransformOutcome
import com.melrorio.xime.plugin.core.js.CandidateTransformRequest
import com.melrorio.xime.plugin.core.js.JsScriptRuntime
import com.melrorio.xime.plugin.core.js.PluginEvent
import com.melrorio.xime.plugin.core.js.PluginHostApi
import com.melrorio.xime.plugin.core.js.http.HttpHostApi
import com.melrorio.xime.plugin.core.runtime.PluginManager
import com.melrorio.xime.plugin.core.security.PluginErrorLog
import com.melrorio.xime.settings.SettingsPreferences
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PluginSystemTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Finds a plugin folder among the test classpath resources.
     */
    private fun sample(name: String) = File(javaClass.getResource("/plugins/$name")!!.toURI())

    private fun runtime(id: String, script: String, http: HttpHostApi? = null): JsScriptRuntime {
        // A new temp directory per call, so scripts never share files.
        val dir = Files.createTempDirectory(id).toFile()
        File(dir, "main.js").writeText(script)
        // res gives the resources binding a second entry to list next to main.js.
        File(dir, "res").mkdir()
        return JsScriptRuntime(id, dir, "main.js", PluginHostApi(id, dir, PrefsPluginConfigStore(context, id)), http)
    }

    @Test
    fun bindingsReachTheScript() = runBlocking {
        val rt = runtime("t.bindings", """
            globalThis.plugin = { async probe() {
              const b = xime.bytes;
              const back = await b.gunzip(await b.gzip(b.utf8Encode('héllo')));
              let bad = '';
              try { await b.gunzip(new Uint8Array([1, 2, 3])); } catch (e) { bad = e.message; }
              xime.config.set('n', 42);
              return { back: Array.from(back).join(','), b64: Array.from(b.base64Decode('aGk')).join(','),
                       nob64: b.base64Decode('a'), i32: Array.from(b.int32be(258)).join(','), cfg: xime.config.get('n'),
                       bad, files: await xime.resources.list(''), outside: await xime.resources.list('..'),
                       pending: Array.from(b.pendingArg(0)).join(','), none: b.pendingArg(3) };
            } };
        """)
        // Queued before start so the script's pendingArg(0) returns these bytes, while
        // pendingArg(3) has nothing and gives null.
        rt.pendingBinaryArgs += byteArrayOf(7, 8)
        assertTrue(rt.start())
        // callAsync waits for the async probe, and jsToKotlin turns the returned object into a
        // Map.
        val r = JsScriptRuntime.jsToKotlin(rt.callAsync("probe")) as Map<*, *>
        // Compares against unsigned byte values, since the script joins Uint8Array numbers from 0
        // to 255 while Kotlin bytes are signed.
        assertEquals("héllo".toByteArray().joinToString(",") { (it.toInt() and 0xFF).toString() }, r["back"])
        assertEquals("104,105", r["b64"])
        // base64Decode gives null for a single character it cannot decode.
        assertNull(r["nob64"])
        // int32be writes four bytes big-endian, so 258 = 0x0102 gives 0,0,1,2.
        assertEquals("0,0,1,2", r["i32"])
        // The number 42 stored by config.set comes back as the string "42".
        assertEquals("42", r["cfg"])
        // A failed gunzip reaches the script as a thrown error whose message starts with E_IO.
        assertEquals("E_IO: 解压失败（数据非法）", r["bad"])
        assertEquals(listOf("main.js", "res"), r["files"])
        // Listing .. returns nothing, so the listing cannot leave the plugin folder.
        assertEquals(emptyList<Any>(), r["outside"])
        assertEquals("7,8", r["pending"])
        assertNull(r["none"])
        rt.stop()
    }

    @Test
    fun brokenScriptsAreLoggedAndNeverThrow() = runBlocking {
        // An incomplete script fails to start and logs an error with the load-failure title.
        assertFalse(runtime("t.syntax", "globalThis.plugin = {").start())
        assertEquals("脚本加载失败", PluginErrorLog.getLastError("t.syntax")?.title)
        // A script that never sets globalThis.plugin also fails to start, with an error that
        // mentions plugin.
        assertFalse(runtime("t.noplugin", "var x = 1;").start())
        assertTrue(PluginErrorLog.getLastError("t.noplugin")!!.message!!.contains("plugin"))
        val rt = runtime("t.throws", "globalThis.plugin = { boom() { throw new Error('kaput'); }, async later() { throw new Error('late'); } };")
        assertTrue(rt.start())
        // A throwing method returns null and its message goes to PluginErrorLog instead of
        // reaching the caller. A rejected async method behaves the same way.
        assertNull(rt.call("boom"))
        assertTrue(PluginErrorLog.getLastError("t.throws")!!.message!!.contains("kaput"))
        assertNull(rt.callAsync("later"))
        assertTrue(PluginErrorLog.getLastError("t.throws")!!.message!!.contains("late"))
        // A name that is not a plugin method also returns null.
        assertNull(rt.call("missing.method"))
        rt.stop()
    }

    @Test
    fun installedToolPluginRunsItsPanel() = runBlocking {
        val info = ExtensionManager.installPlugin(context, sample("sample-tool"))!!
        assertEquals("sample.tool", info.id)
        // Installing enables the plugin in SettingsPreferences and adds it to pluginEntries.
        assertTrue(SettingsPreferences.isPluginEnabled(context, info.id))
        assertTrue(info.id in ExtensionManager.pluginEntries.value)
        val tool = ExtensionManager.getPluginById(info.id) as ToolPlugin

        tool.onPanelInput("", "abc")
        tool.onPanelAction("upper")
        // The panel keeps the typed input and shows the upper-cased result.
        val state = tool.getPanelState("ctx")!!
        assertEquals(listOf("ABC"), state.items.map { it.text })
        assertEquals("abc", state.inputText)
        // The script's panel UI is one text node and two buttons.
        assertEquals(listOf(UiNodeType.TEXT, UiNodeType.BUTTON, UiNodeType.BUTTON), state.ui!!.map { it.type })

        // The settings form writes the plugin's store; the script reads it on generate.
        val form = (tool as IPluginConfigurable).getSettingsSchema()
        // The schema lists prefix, mode and reset in that order, and mode offers plain and fancy.
        assertEquals(listOf("prefix", "mode", "reset"), form.map { it.key })
        assertEquals(listOf("plain", "fancy"), form[1].options)
        PrefsPluginConfigStore(context, info.id).set("prefix", "#")
        tool.onPanelAction("generate")
        assertEquals("#abc", tool.getPanelState("")!!.items.single().text)
        // onAction for reset returns null, and the stored prefix is cleared afterwards.
        assertNull(tool.onAction("reset"))
        assertNull(PrefsPluginConfigStore(context, info.id).get("prefix"))

        // The event arrives in its own time; the transform shows it once it has.
        PluginManager.dispatchEvent(PluginEvent("quick_send_changed", mapOf("count" to 3)))
        val request = CandidateTransformRequest("ni", "ni", listOf(CandidateTransformCandidate("你", ""), CandidateTransformCandidate("尼", "")), false)
        var texts: List<String?> = emptyList()
        // The event is delivered asynchronously, so the test polls up to 50 times, 20 ms apart.
        // Once the event has arrived, the transform reverses the candidates and appends the count
        // 3.
        repeat(50) {
            if (texts != listOf("尼3", "你3")) delay(20)
            texts = (PluginManager.transformCandidates(request) as CandidateTransformOutcome.Success).items.map { it.text }
        }
        assertEquals(listOf("尼3", "你3"), texts)

        // Disabling unloads the plugin and clears its enabled flag.
        ExtensionManager.setPluginEnabled(context, info.id, false)
        assertNull(ExtensionManager.getPluginById(info.id))
        assertFalse(SettingsPreferences.isPluginEnabled(context, info.id))
    }

    @Test
    fun toolPluginFetchesAndStreamsOverHttp() = runBlocking {
        // Port 0 lets the system choose a free port, read back from server.address below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 makes the server send the body chunked, with no fixed length.
        server.createContext("/text") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("pong".toByteArray()) } }
        server.createContext("/sse") { ex ->
            ex.responseHeaders.add("Content-Type", "text/event-stream")
            ex.sendResponseHeaders(200, 0)
            // Two events, each a data line ended by a blank line and flushed, which the plugin
            // must join into Hello.
            ex.responseBody.use { out -> listOf("Hel", "lo").forEach { out.write("data: $it\n\n".toByteArray()); out.flush() } }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val id = ExtensionManager.installPlugin(context, sample("sample-tool"))!!.id
            val tool = ExtensionManager.getPluginById(id) as ToolPlugin
            val store = PrefsPluginConfigStore(context, id)
            // The sample tool reads the address it fetches from its config store.
            store.set("url", "$base/text")
            tool.onPanelAction("fetch")
            assertEquals("pong", tool.getPanelState("")!!.items.single().text)

            store.set("url", "$base/sse")
            tool.onPanelAction("stream")
            var state = tool.getPanelState("")!!
            // Streaming keeps running after the action returns, so the test polls up to 50 times,
            // 100 ms apart, until loading ends.
            repeat(50) { if (state.loading) { delay(100); state = tool.getPanelState("")!! } }
            assertFalse(state.loading)
            // The streamed chunks end up joined into one item.
            assertEquals("Hello", state.items.single().text)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun emojiPluginFromZipAnswersQueries() = runBlocking {
        // Each file is zipped under a single sample-emoji/ folder, so the install reads a zip
        // whose files sit inside one top-level directory.
        val zip = File.createTempFile("emoji", ".zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            sample("sample-emoji").listFiles()!!.forEach { f ->
                out.putNextEntry(ZipEntry("sample-emoji/${f.name}"))
                out.write(f.readBytes())
            }
        }
        val id = ExtensionManager.installPlugin(context, zip)!!.id
        val emoji = ExtensionManager.getPluginById(id) as EmojiPlugin
        assertEquals(listOf("smileys", "animals"), emoji.getCategories())
        // A category query returns that category's emojis in their listed order.
        assertEquals(listOf("😀", "😂", "😉"), emoji.getEmojis(EmojiQuery(category = "smileys")).map { it.text })
        // topK 1 limits the keyword match to one result.
        assertEquals(listOf("cat"), emoji.getEmojis(EmojiQuery(keyword = "cat", topK = 1)).map { it.id })
        // A file that is not a zip is rejected with null rather than an exception.
        assertNull(ExtensionManager.installPlugin(context, File.createTempFile("junk", ".zip").apply { writeText("no zip") }))
    }
}
