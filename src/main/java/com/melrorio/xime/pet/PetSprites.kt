package com.melrorio.xime.pet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** The decoded images of one character, its accessory and the chosen emotes; close() frees them. */
class PetSprites(
    val character: PetCharacter,
    val frames: Map<String, Bitmap>,
    val accessory: Pair<PetDecoration, Bitmap>?,
    val emotes: List<Bitmap>,
) : AutoCloseable {
    override fun close() {
        (frames.values + listOfNotNull(accessory?.second) + emotes).forEach { it.recycle() }
    }

    companion object {
        /**
         * An unknown or null character falls back to the first one; a null, empty or unknown accessory
         * means none. Stops between images when cancelled, freeing what it decoded.
         */
        suspend fun loadCancellable(pack: PetPack, character: String?, accessory: String?, emotes: Set<String>): PetSprites {
            val decoded = mutableListOf<Bitmap>()
            suspend fun load(file: String): Bitmap {
                currentCoroutineContext().ensureActive()
                return requireNotNull(BitmapFactory.decodeFile(File(pack.root, file).path)) { "无效的 PNG 图片" }.also { decoded += it }
            }
            try {
                val chosen = pack.characters.firstOrNull { it.id == character } ?: pack.characters.first()
                val deco = pack.accessories.firstOrNull { it.id == accessory }
                return PetSprites(
                    chosen, chosen.frames.mapValues { load(it.value) }, deco?.let { it to load(it.file) },
                    pack.emotes.filter { it.id in emotes }.map { load(it.file) },
                )
            } catch (e: Throwable) {
                decoded.forEach { it.recycle() }
                throw e
            }
        }
    }
}
