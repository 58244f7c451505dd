/*
 * Installs the bundled pet pack and imports zips built from its entries, checking the preferences
 * PetRepository keeps. Every broken zip must be refused with its own message, and the current pack
 * stays the only folder on disk. bundled reads the asset zip into an ordered name-to-bytes map,
 * and zip writes such a map back to a cache file for import.
 */
package com.melrorio.xime.pet

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
// Native graphics: PetRepository checks real PNG headers (legacy graphics reports no MIME type).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PetRepository.prefs(context)

    /**
     * A LinkedHashMap keeps the asset zip's entry order, and adding a name that is already there
     * replaces its bytes in place.
     */
    private fun bundled(): LinkedHashMap<String, ByteArray> = LinkedHashMap<String, ByteArray>().also { map ->
        ZipInputStream(context.assets.open("wuwa/default.wuwapet.zip")).use { zip ->
            while (true) map[(zip.nextEntry ?: break).name] = zip.readBytes()
        }
    }

    private fun zip(entries: Map<String, ByteArray>): Uri {
        // Each call overwrites the same cache file.
        val file = File(context.cacheDir, "test.zip")
        ZipOutputStream(file.outputStream()).use { out -> entries.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) } }
        return Uri.fromFile(file)
    }

    @Test
    fun bundledPackInstallsOnceAndAnImportKeepsTheSelection() {
        // The first ensure installs the bundled pack and sets its defaults: two characters, two
        // emotes and the enabled flag.
        val pack = PetRepository.ensure(context)!!
        assertEquals(listOf("blue", "orange"), pack.characters.map { it.id })
        assertEquals(setOf("heart", "leaf"), prefs.getStringSet("emotes", null))
        assertTrue(prefs.getBoolean("enabled", false))
        // A second ensure returns the same root instead of installing again.
        assertEquals(pack.root, PetRepository.ensure(context)!!.root)

        // commit, not apply, so the values are written before the import reads them.
        prefs.edit().putString("character", "orange").putStringSet("emotes", setOf("star", "gone")).commit()
        val imported = PetRepository.import(context, zip(bundled()))
        assertEquals(imported.root.name, prefs.getString("pack", null))
        assertEquals("orange", prefs.getString("character", null))
        // The import points pack at the new root and keeps the chosen character. It drops emotes
        // the pack lacks, so gone goes and star stays.
        assertEquals(setOf("star"), prefs.getStringSet("emotes", null))
    }

    @Test
    fun badZipsAreRefusedAndLeaveTheCurrentPack() {
        val current = PetRepository.ensure(context)!!.root.name
        val good = bundled()
        // Each tampering case alters this first PNG entry under assets/.
        val png = good.keys.first { it.startsWith("assets/") }
        val manifest = JSONObject(String(good.getValue("manifest.json")))
        val notPng = "not a png".toByteArray()
        // The name is assets/ plus the lowercase hex SHA-256 of the bytes. The manifest entry
        // below takes the 64 characters after the 7-character prefix as the hash, so the hash
        // check passes and only the PNG check can fail.
        val notPngName = "assets/" + java.security.MessageDigest.getInstance("SHA-256").digest(notPng).joinToString("") { "%02x".format(it) } + ".png"
        // The cases are a path leaving the pack root, PNG bytes with one zero byte added, a file
        // missing from the manifest, an entry one byte over 4 MB, and a non-PNG with a matching
        // hash.
        val cases = mapOf(
            "素材包包含无效路径" to good + ("../evil.png" to ByteArray(1)),
            "素材校验失败" to good + (png to good.getValue(png) + 0),
            "素材清单不完整" to good + ("manifest.json" to manifest.apply { getJSONObject("files").remove(png) }.toString().toByteArray()),
            "素材包超过大小限制" to good + (png to ByteArray(4 * 1024 * 1024 + 1)),
            "无效的 PNG 图片" to good + (notPngName to notPng) + ("manifest.json" to JSONObject(String(good.getValue("manifest.json")))
                .apply { getJSONObject("files").put(notPngName, JSONObject().put("sha256", notPngName.substring(7, 71))) }.toString().toByteArray()),
        )
        cases.forEach { (message, entries) ->
            val error = runCatching { PetRepository.import(context, zip(entries)) }.exceptionOrNull()
            assertEquals(message, error?.message)
            // A refused import leaves pack pointing at the current root.
            assertEquals(current, prefs.getString("pack", null))
            // No other folder is left under pets.
            assertEquals(listOf(current), File(context.filesDir, "pets").list()!!.toList())
        }
    }
}
