/*
 * Installs sprite packs from zip archives into per-pack directories under filesDir/pets and
 * records the active pack and the user's picks in the "floating_pet" preferences. import extracts
 * an archive into a new directory, checks entry names, sizes, SHA-256 hashes and PNG headers, and
 * builds the PetPack with parse. It then commits the pack id along with the adjusted character and
 * emote choices, and deletes other pack directories. current rebuilds the active pack from
 * preferences by parsing its directory again, and ensure imports the bundled archive when that
 * yields nothing. ensure and import hold the object's lock, so two calls to them never overlap.
 */
package com.melrorio.xime.pet

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream

object PetRepository {
    /**
     * Limit on the uncompressed bytes of one whole archive, summed across its entries in import,
     * alongside the 4 MiB cap per entry.
     */
    private const val LIMIT = 180L * 1024 * 1024
    /**
     * Matches only assets/ followed by exactly 64 lowercase hex characters and .png, so accepted
     * entries never sit in subdirectories.
     */
    private val assetName = Regex("assets/[a-f0-9]{64}\\.png")

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("floating_pet", Context.MODE_PRIVATE)

    /**
     * Any failure, whether a malformed stored id, a missing directory or a manifest that parse
     * rejects, ends as null rather than an exception.
     */
    fun current(context: Context): PetPack? = runCatching {
        // The stored id must have the pack-UUID shape that import creates before it is joined into
        // a path.
        prefs(context).getString("pack", null)?.also { require(Regex("pack-[a-f0-9-]{36}").matches(it)) }
            ?.let { parse(File(context.filesDir, "pets/$it")) }
    }.getOrNull()

    @Synchronized
    fun ensure(context: Context): PetPack? {
        current(context)?.let { return it }
        val input = runCatching { context.assets.open("wuwa/default.wuwapet.zip") }.getOrNull()
            ?: return null
        // The asset stream is copied to a file because import only reads from a Uri through the
        // content resolver.
        val temp = File(context.cacheDir, "bundled.wuwapet.zip")
        return try {
            input.use { asset -> temp.outputStream().use { asset.copyTo(it) } }
            import(context, Uri.fromFile(temp)).also {
                // Only the first install turns the pet on; a saved true or false is left alone.
                if (!prefs(context).contains("enabled")) {
                    prefs(context).edit().putBoolean("enabled", true).apply()
                }
            }
        } finally {
            // Runs whether import returns or throws, so the cache copy does not outlive the call.
            temp.delete()
        }
    }

    private fun parse(root: File): PetPack {
        val manifest = JSONObject(File(root, "manifest.json").readText())
        require(manifest.getInt("format") == 1 && manifest.getInt("baseSize") == 200) { "不支持的素材包格式" }
        val list = manifest.getJSONArray("characters")
        require(list.length() in 1..1000) { "角色数量无效" }
        val characters = (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            // Each character must name all five frames, and each path must pass parseFile; a
            // missing key throws JSONException.
            val frames = listOf("head1", "head2", "body1", "body2", "body3").associateWith { key ->
                parseFile(root, item.getJSONObject("frames").getString(key))
            }
            PetCharacter(
                item.getString("id"), item.getString("name"), frames,
                item.optDouble("accessoryX", 0.0).toFloat().coerceIn(-200f, 200f),
                item.optDouble("accessoryY", 0.0).toFloat().coerceIn(-200f, 200f)
            )
        }
        return PetPack(
            root, characters,
            parseDecorations(manifest, root, "accessory"),
            parseDecorations(manifest, root, "emote")
        )
    }

    private fun parseFile(root: File, value: String): String {
        require(assetName.matches(value) && File(root, value).isFile) { "缺少或无效的素材文件" }
        return value
    }

    private fun parseDecorations(manifest: JSONObject, root: File, key: String): List<PetDecoration> {
        // A missing array yields no decorations, while more than 2000 items throws.
        val list = manifest.optJSONArray(key) ?: return emptyList()
        require(list.length() <= 2000)
        return (0 until list.length()).map { index ->
            val item = list.getJSONObject(index)
            PetDecoration(
                item.getString("id"), item.getString("name"),
                parseFile(root, item.getString("file")),
                item.optDouble("x", 0.0).toFloat().coerceIn(-200f, 200f),
                item.optDouble("y", 0.0).toFloat().coerceIn(-200f, 200f)
            )
        }
    }

    @Synchronized
    fun import(context: Context, uri: Uri): PetPack {
        // A fresh random directory means the active pack is never overwritten before preferences
        // switch over.
        val root = File(context.filesDir, "pets/pack-${UUID.randomUUID()}")
        check(root.mkdirs())
        val names = HashSet<String>()
        var total = 0L
        try {
            ZipInputStream(context.contentResolver.openInputStream(uri)!!).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    require(!entry.isDirectory && (entry.name == "manifest.json" || assetName.matches(entry.name))) { "素材包包含无效路径" }
                    // 5001 allows the manifest plus up to 5000 asset entries.
                    require(names.add(entry.name) && names.size <= 5001) { "素材文件重复或过多" }
                    var size = 0L
                    val file = File(root, entry.name).also { it.parentFile!!.mkdirs() }
                    file.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        while (true) {
                            val count = zip.read(buffer)
                            if (count < 0) break
                            size += count
                            total += count
                            // The check follows the count and precedes the write, so a chunk that
                            // crosses a limit is never written.
                            require(size <= 4L * 1024 * 1024 && total <= LIMIT) { "素材包超过大小限制" }
                            output.write(buffer, 0, count)
                        }
                    }
                    zip.closeEntry()
                }
            }
            // parse runs before hashing, so every frame and decoration file referenced by the
            // manifest already exists.
            val pack = parse(root)
            val files = JSONObject(File(root, "manifest.json").readText()).getJSONObject("files")
            // Every extracted entry except the manifest itself must be listed with its hash.
            require(files.length() == names.size - 1) { "素材清单不完整" }
            files.keys().forEach { name ->
                require(assetName.matches(name) && names.contains(name))
                // Each digest byte becomes two lowercase hex digits, giving 64 characters to
                // compare with the manifest value.
                val sha = MessageDigest.getInstance("SHA-256").digest(File(root, name).readBytes()).joinToString("") { "%02x".format(it) }
                require(sha == files.getJSONObject(name).getString("sha256")) { "素材校验失败" }
                // inJustDecodeBounds reads only the image header to get its type and size, without
                // decoding pixels.
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(File(root, name).path, options)
                require(options.outMimeType == "image/png" && options.outWidth in 1..2048 && options.outHeight in 1..2048) { "无效的 PNG 图片" }
            }
            val old = prefs(context).getString("pack", null)
            val id = prefs(context).getString("character", null)
                ?.takeIf { character -> pack.characters.any { it.id == character } }
                ?: pack.characters.first().id
            // With nothing saved, the first two emotes are the default; saved ids the pack lacks
            // are dropped, and at most six are kept.
            val emotes = prefs(context).getStringSet("emotes", null)
                ?: pack.emotes.take(2).map { it.id }.toSet()
            val selected = emotes.filter { id -> pack.emotes.any { it.id == id } }.take(6).toSet()
            // commit writes synchronously, so a failed write throws here and the catch removes the
            // new directory.
            check(
                prefs(context).edit()
                    .putString("pack", root.name)
                    .putString("character", id)
                    .putStringSet("emotes", selected)
                    .commit()
            )
            // Remove older packs, keeping the new one and the previously active one.
            root.parentFile!!.listFiles()
                ?.filter { it.isDirectory && Regex("pack-[a-f0-9-]{36}").matches(it.name) && it.name != root.name && it.name != old }
                ?.forEach { it.deleteRecursively() }
            return pack
        } catch (error: Exception) {
            root.deleteRecursively()
            throw error
        }
    }
}
