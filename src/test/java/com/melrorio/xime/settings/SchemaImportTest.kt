/*
 * Checks how SchemaManager and SchemaManifestManager place imported files and installed packages
 * in the Rime folder. The helpers build zip and tar.gz archives in memory. `install` writes such
 * an archive into a package's market folder and then installs it from there. The tests cover where
 * each file type lands, refusal of content that another package's manifest claims, how a package's
 * folder layout maps onto the Rime folder, which entries are skipped, recorded hashes,
 * uninstalling, and stacked overrides of a preset the app ships.
 */
package com.melrorio.xime.settings

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SchemaImportTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the folder is asked of SchemaManager on every use rather than once when the
     * test object is built.
     */
    private val rime get() = SchemaManager.getRimeDir(app)

    /**
     * The text goes in as UTF-8 bytes, and the tests vary the file name to choose where the import
     * lands.
     */
    private fun import(name: String, text: String) = runBlocking { SchemaManager.saveImportedFile(app, text.byteInputStream(), name) }

    /**
     * The `use` block closes the ZipOutputStream before `toByteArray` runs, so the returned bytes
     * include the finished archive. Each `putNextEntry` ends the entry before it.
     */
    private fun zip(files: Map<String, String>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> files.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }.toByteArray()

    /**
     * Tar entries must declare their size before their data. The size comes from the encoded byte
     * length, not the character count, so non-ASCII text still matches what is written.
     */
    private fun tgz(files: Map<String, String>) = ByteArrayOutputStream().also { out ->
        TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { t ->
            files.forEach { (n, text) ->
                t.putArchiveEntry(TarArchiveEntry(n).apply { size = text.toByteArray().size.toLong() })
                t.write(text.toByteArray())
                // Ends the entry, so the next header starts on a fresh tar record.
                t.closeArchiveEntry()
            }
        }
    }.toByteArray()

    /** Puts [bytes] into the market folder of [id] and installs it. */
    private fun install(ctx: android.content.Context, id: String, name: String, bytes: ByteArray) = runBlocking {
        // The parent folders are created first because the market folder for a new id may not
        // exist yet.
        File(SchemaManager.getMarketDir(ctx, id), name).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Its result is what the tests read `schemaIds`, `conflicts` and `success` from.
        SchemaManager.installPackageFromMarketDir(ctx, id, id, "1", true)
    }

    @Test
    fun eachTypeGoesToItsPlace() {
        assertTrue(import("a.ttf", "font").success && File(rime, "fonts/a.ttf").isFile)
        assertTrue(import("bg.png", "png").success && File(rime, "themes/bg.png").isFile)
        // An archive is not installed directly. It is only staged, as the next two checks show.
        val archive = import("p.zip", "zip")
        assertTrue(archive.success && !archive.directInstall)
        // `single()` fails if the market folder holds anything besides the staged archive's
        // folder.
        assertTrue(SchemaManager.getMarketDir(app).listFiles()!!.single().name.startsWith(SchemaManager.IMPORT_PREFIX))
        // A schema picked through a Uri is installed at once and enabled, and a manifest lists it
        // as its only file.
        val picked = File(app.cacheDir, "x.schema.yaml").apply { writeText("schema: {schema_id: x}") }
        val schema = runBlocking { SchemaManager.importSchemaFile(app, Uri.fromFile(picked)) }
        assertTrue(schema.directInstall && File(rime, "x.schema.yaml").isFile)
        assertTrue("x" in SchemaManager.getEnabledSchemas(app))
        assertEquals(listOf("x.schema.yaml"), SchemaManifestManager.getInstalledPackages(app).single().installedFiles)
    }

    @Test
    fun aTrackedFileAnotherPackageHoldsWithOtherContentIsRefused() {
        File(rime, "d.dict.yaml").apply { parentFile!!.mkdirs(); writeText("v1") }
        // Registers a package named "pkg" whose manifest claims d.dict.yaml, standing for a file
        // another package already installed.
        SchemaManifestManager.createManifest(app, "pkg", "", "", true, listOf("d.dict.yaml"))
        // Same name, different bytes: refused, with the claiming package named and the file on
        // disk left as "v1".
        val refused = import("d.dict.yaml", "v2")
        assertFalse(refused.success)
        assertEquals(listOf("pkg"), refused.conflicts.single().claimedBy)
        assertEquals("v1", File(rime, "d.dict.yaml").readText())
        // Byte-identical content is not a conflict, so this import succeeds.
        assertTrue(import("d.dict.yaml", "v1").success)
    }

    @Test
    fun packagesInstallBelowTheirSchemaFolderWithHashesAndConflictsAndUninstall() {
        // The schema sits in pkg-main, so paths are taken relative to that folder:
        // dicts/p.dict.yaml keeps its subfolder. user.yaml, anything under build/ and the __MACOSX
        // entry are expected to be skipped.
        val files = mapOf(
            "pkg-main/p.schema.yaml" to "schema: {schema_id: p}", "pkg-main/dicts/p.dict.yaml" to "dict",
            "pkg-main/user.yaml" to "x", "pkg-main/build/p.prism.bin" to "x", "__MACOSX/pkg-main/._p.schema.yaml" to "x",
        )
        assertEquals(listOf("p"), install(app, "pkg", "pkg.tar.gz", tgz(files)).schemaIds)
        assertEquals("dict", File(rime, "dicts/p.dict.yaml").readText())
        assertFalse(File(rime, "user.yaml").exists() || File(rime, "build/p.prism.bin").exists() || File(rime, "._p.schema.yaml").exists())
        val manifest = SchemaManifestManager.getInstalledPackages(app).single()
        // Manifest hashes are keyed by the path relative to the Rime folder, and they must match a
        // fresh hash of the installed file.
        assertEquals(SchemaManager.fileSha256(File(rime, "p.schema.yaml")), manifest.sha256["p.schema.yaml"])

        // A second package shipping p.schema.yaml with other content conflicts with "pkg", and the
        // first package's file stays.
        val other = install(app, "other", "o.zip", zip(mapOf("p.schema.yaml" to "schema: {schema_id: other}")))
        assertEquals(listOf("pkg"), other.conflicts.single().claimedBy)
        assertEquals("schema: {schema_id: p}", File(rime, "p.schema.yaml").readText())

        assertTrue(SchemaManifestManager.uninstallWithManifest(app, "pkg").success)
        assertFalse(File(rime, "p.schema.yaml").exists() || "p" in SchemaManager.getEnabledSchemas(app))
        // After one uninstall the manifest is gone, so a second uninstall reports that no manifest
        // existed.
        assertFalse(SchemaManifestManager.uninstallWithManifest(app, "pkg").manifestExisted)
    }

    @Test
    fun sharedPresetsAreOverriddenPerPackageAndRestoredOnUninstall() {
        // The app's shipped presets: an asset-only APK holding assets/rime/symbols.yaml.
        val apk = File(app.cacheDir, "presets.apk").apply { writeBytes(zip(mapOf("assets/rime/symbols.yaml" to "base"))) }
        // The hidden no-argument constructor and `addAssetPath` are reached by reflection so an
        // AssetManager can read the in-memory zip as an APK holding assets/rime/symbols.yaml =
        // "base".
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        // Only this wrapped context sees those assets, so the installs below must be given `ctx`,
        // not `app`.
        val ctx = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        val symbols = File(rime, "symbols.yaml")
        // a, then b, both override symbols.yaml. The newest install wins, uninstalling b brings
        // back A, and uninstalling a restores the shipped "base".
        assertTrue(install(ctx, "a", "a.zip", zip(mapOf("a.schema.yaml" to "a", "symbols.yaml" to "A"))).success)
        assertTrue(install(ctx, "b", "b.zip", zip(mapOf("b.schema.yaml" to "b", "symbols.yaml" to "B"))).success)
        assertEquals("B", symbols.readText())
        SchemaManifestManager.uninstallWithManifest(ctx, "b")
        assertEquals("A", symbols.readText())
        SchemaManifestManager.uninstallWithManifest(ctx, "a")
        assertEquals("base", symbols.readText())
    }
}
