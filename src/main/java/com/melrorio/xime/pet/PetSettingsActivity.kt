package com.melrorio.xime.pet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.melrorio.xime.ui.theme.XimeTheme
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PetSettingsActivity : ComponentActivity() {

    private var preview: PetView? by mutableStateOf(null)
    private var previewJob: Job? = null

    companion object {
        fun open(context: Context) {
            context.startActivity(
                Intent(context, PetSettingsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            XimeTheme {
                PetSettingsScreen(
                    previewPet = preview,
                    onLoadPreview = ::loadPreview,
                    onBack = ::finish,
                )
            }
        }
    }

    fun loadPreview(pack: PetPack) {
        // Only the newest request may set the preview; a stale load is cancelled first.
        previewJob?.cancel()
        previewJob = lifecycleScope.launch {
            // Sprites not yet handed to a view; closed if loading does not complete.
            var sprites: PetSprites? = null
            try {
                val prefs = PetRepository.prefs(this@PetSettingsActivity)
                val character = prefs.getString("character", null)
                val accessory = prefs.getString("accessory", null)
                val emotes = prefs.getStringSet("emotes", emptySet())?.toSet() ?: emptySet()

                val loaded = withContext(Dispatchers.IO) {
                    // Sprites are recorded while still on the IO thread, so if cancellation lands
                    // before this coroutine resumes, the finally block closes them.
                    PetSprites.loadCancellable(pack, character, accessory, emotes).also { sprites = it }
                }
                releasePreview()
                preview = PetView(this@PetSettingsActivity, loaded)
                // The PetView now owns the sprites; clearing the local keeps finally from closing
                // them.
                sprites = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any load failure leaves no preview rather than the previous pack's.
                releasePreview()
            } finally {
                sprites?.close()
            }
        }
    }

    private fun releasePreview() {
        preview?.let {
            (it.parent as? android.view.ViewGroup)?.removeView(it)
            it.sprites.close()
        }
        preview = null
    }

    override fun onDestroy() {
        // Cancelling first stops a pending load from setting a preview after release.
        previewJob?.cancel()
        releasePreview()
        super.onDestroy()
    }
}
