package com.melrorio.xime.settings

import android.os.Looper
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.stubs.market.MarketStandIn
import com.melrorio.xime.ui.settings.SchemeVersionDownloadAction
import com.melrorio.xime.ui.settings.UpdateSchemeAction
import com.melrorio.xime.viewmodel.SchemaLocalViewModel
import com.melrorio.xime.viewmodel.SchemaMarketViewModel
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MarketInstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MarketStandIn.start().also {
        SettingsPreferences.setMarketBaseUrl(app, "http://${InetAddress.getLoopbackAddress().hostAddress}:${it.address.port}")
    }

    @After
    fun stop() = server.stop(0)

    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aSchemeFromTheMarketInstallsDeploysTypesUpdatesAndUninstalls() {
        val market = SchemaMarketViewModel(app)
        fun item() = market.uiState.value.items.single { it.scheme.id == "demo_pinyin" }
        await { market.uiState.value.items.isNotEmpty() }
        SchemeVersionDownloadAction(market, item(), item().scheme.versions.single { it.version == "1.0" })()
        await { item().installedVersion == "1.0" && market.uiState.value.progress.isEmpty() }

        val rime = RimeEngine(app)
        assertTrue(rime.deploy() && "demo_pinyin" in rime.getAvailableSchemas())
        assertTrue(rime.switchSchema("demo_pinyin"))
        "nihao".forEach { rime.processKey(it.code) }
        assertEquals("你好", rime.getMenuState().candidates.first())

        assertTrue(item().hasUpdate)
        UpdateSchemeAction(market, item())()
        await { item().installedVersion == "1.1" && market.uiState.value.progress.isEmpty() }
        assertTrue(File(SchemaManager.getRimeDir(app), "demo_pinyin.dict.yaml").readText().contains("世界"))

        val local = SchemaLocalViewModel(app)
        await { local.uiState.value.items.any { it.installed } }
        local.uninstall(local.uiState.value.items.single())
        await { local.uiState.value.busy == null && local.uiState.value.items.none { it.installed } }
        assertFalse(File(SchemaManager.getRimeDir(app), "demo_pinyin.schema.yaml").exists())
        assertFalse("demo_pinyin" in SchemaManager.getEnabledSchemas(app))
    }

    @Test
    fun modelFilesAreCheckedByHashAndKeptWhenPresent() = runBlocking {
        val model = MarketClient.fetch(app, MarketClient.MODELS, MarketModel.serializer()).items.single { it.id == "ochwpro" }
        val version = model.versions.single()
        assertEquals(2, ModelStorage.download(app, "ochwpro", version).downloaded.size)
        assertEquals(2, ModelStorage.download(app, "ochwpro", version).alreadyPresent.size)
        assertEquals("1.0", ModelStorage.installedVersion(app, "ochwpro"))

        val bad = version.copy(version = "2.0", files = version.files.map { it.copy(name = "x-" + it.name, sha256 = "00") })
        assertEquals(2, ModelStorage.download(app, "ochwpro", bad).failed.size)
        assertFalse(File(ModelStorage.getModelDir(app, "ochwpro"), "x-ochwpro.onnx").exists())
        assertEquals("1.0", ModelStorage.installedVersion(app, "ochwpro"))
    }
}
