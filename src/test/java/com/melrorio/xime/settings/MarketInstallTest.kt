/*
 * Runs the scheme market end to end against a local HTTP server from MarketStandIn on the loopback
 * address, set as the market base URL. The UI test drives the hub, scheme detail and local scheme
 * screens through a mutable page state. It checks that Rime can deploy and type with the installed
 * scheme, that the update replaces the dictionary, and that uninstalling removes files and the
 * enabled entry. Two more tests cover URL imports with conflict checks and hash-checked model
 * downloads; the server stops after each test.
 */
package com.melrorio.xime.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.stubs.market.MarketStandIn
import com.melrorio.xime.ui.settings.MarketHubContent
import com.melrorio.xime.ui.settings.MarketSchemeDetailContent
import com.melrorio.xime.ui.settings.SchemaLocalContent
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MarketInstallTest {
    @get:Rule
    val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the class is constructed; the base URL combines the loopback address with the
     * port the server bound.
     */
    private val server = MarketStandIn.start().also {
        SettingsPreferences.setMarketBaseUrl(app, "http://${InetAddress.getLoopbackAddress().hostAddress}:${it.address.port}")
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Fetching all matching nodes checks for existence without the error a single-node lookup
     * gives on zero or several matches, and it waits up to 60 seconds.
     */
    private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theStoreListsTheSchemeWhoseVersionsInstallDeployUpdateAndUninstall() {
        // librime keeps the user folder it first loaded its modules with: start it afresh on this test's.
        RimeEngine(app).release()
        // "" shows the hub, "local" shows installed schemes, and any other value is passed to the
        // detail screen; the hub's second callback writes into page.
        var page by mutableStateOf("")
        rule.setContent {
            when (page) {
                "" -> MarketHubContent({}, { page = it }, {}, {}, {}, {}, {})
                "local" -> SchemaLocalContent({})
                else -> MarketSchemeDetailContent(page, {})
            }
        }
        waitFor("演示拼音")
        rule.onNodeWithText("演示拼音").performClick()
        waitFor(tr(R.string.s_banben_2, "1.0"))
        // Clicks the second node labelled s_xiazai, then waits for the s_gengxin label.
        rule.onAllNodesWithText(tr(R.string.s_xiazai))[1].performClick()
        waitFor(tr(R.string.s_gengxin))

        val rime = RimeEngine(app)
        // A fresh engine must deploy with demo_pinyin listed, switch to it, and give 你好 as the
        // first candidate for "nihao".
        assertTrue(rime.deploy() && "demo_pinyin" in rime.getAvailableSchemas())
        assertTrue(rime.switchSchema("demo_pinyin"))
        "nihao".forEach { rime.processKey(it.code) }
        assertEquals("你好", rime.getMenuState().candidates.first())

        rule.onNodeWithText(tr(R.string.s_gengxin)).performClick()
        waitFor(tr(R.string.s_yianzhuang))
        // After the s_gengxin click, the dictionary file contains 世界, so it was replaced.
        assertTrue(File(SchemaManager.getRimeDir(app), "demo_pinyin.dict.yaml").readText().contains("世界"))

        page = "local"
        waitFor(tr(R.string.s_xiezai))
        rule.onNodeWithText(tr(R.string.s_xiezai)).performClick()
        waitFor(tr(R.string.s_anzhuang))
        assertFalse(File(SchemaManager.getRimeDir(app), "demo_pinyin.schema.yaml").exists())
        // Uninstalling deletes the schema file and drops the scheme from the enabled list.
        assertFalse("demo_pinyin" in SchemaManager.getEnabledSchemas(app))
    }

    @Test
    fun urlImportsKeepArchivesAndRefuseConflictingFiles() = runBlocking {
        // Exactly one base URL is configured, the one set in the constructor.
        val base = SettingsPreferences.getMarketBaseUrls(app).single()
        // The archive is kept rather than installed directly; its stored name drops the "?dl=1"
        // query, leaving demo_pinyin-1.0.zip in the single subfolder of the market folder.
        val archive = SchemaManager.importFromUrl(app, "$base/files/schemes/demo_pinyin-1.0.zip?dl=1")
        assertTrue(archive.success && !archive.directInstall)
        assertEquals("demo_pinyin-1.0.zip", SchemaManager.getMarketDir(app).listFiles()!!.single().list()!!.single())
        File(SchemaManager.getRimeDir(app), "xime.custom.yaml").apply { parentFile!!.mkdirs(); writeText("mine") }
        // A manifest named "mine" claims xime.custom.yaml, so importing a file with that name
        // reports one conflict claimed by "mine".
        SchemaManifestManager.createManifest(app, "mine", "", "", false, listOf("xime.custom.yaml"))
        val refused = SchemaManager.importFromUrl(app, "$base/files/layouts/compact/xime.custom.yaml")
        assertEquals(listOf("mine"), refused.conflicts.single().claimedBy)
    }

    @Test
    fun modelFilesAreCheckedByHashAndKeptWhenPresent() = runBlocking {
        val model = MarketClient.fetch(app, MarketClient.MODELS, MarketModel.serializer()).items.single { it.id == "ochwpro" }
        val version = model.versions.single()
        // The first download fetches both files; the second finds both already present and keeps
        // them.
        assertEquals(2, ModelStorage.download(app, "ochwpro", version).downloaded.size)
        assertEquals(2, ModelStorage.download(app, "ochwpro", version).alreadyPresent.size)
        assertEquals("1.0", ModelStorage.installedVersion(app, "ochwpro"))

        // Version 2.0 renames both files and gives them the sha256 "00", which no download
        // matches.
        val bad = version.copy(version = "2.0", files = version.files.map { it.copy(name = "x-" + it.name, sha256 = "00") })
        assertEquals(2, ModelStorage.download(app, "ochwpro", bad).failed.size)
        // A failed file is not left on disk, and the installed version stays 1.0.
        assertFalse(File(ModelStorage.getModelDir(app, "ochwpro"), "x-ochwpro.onnx").exists())
        assertEquals("1.0", ModelStorage.installedVersion(app, "ochwpro"))
    }
}
