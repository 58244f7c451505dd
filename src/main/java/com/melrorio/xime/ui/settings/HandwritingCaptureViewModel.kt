/*
 * Holds the handwriting samples from the capture screen as a StateFlow, loaded once from a JSON
 * file when the view model is created. Each change replaces the whole list in memory at once, then
 * rewrites the whole file in the background on a one-thread IO dispatcher. Exports zip the current
 * list in the cache. The outcome (a share URI, a saved location or an error) goes out as a
 * one-shot event through a channel the screen collects.
 */
package com.melrorio.xime.ui.settings

import android.app.Application
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.xime.R
import com.melrorio.xime.handwriting.capture.HandwritingSample
import com.melrorio.xime.i18n.tr
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** The capture screen's samples, kept in files/handwriting_capture/samples.json, and their export as a zip. */
class HandwritingCaptureViewModel(app: Application) : AndroidViewModel(app) {
    private val file = File(app.filesDir, "handwriting_capture/samples.json")
    /**
     * Read synchronously during construction; a missing file or undecodable JSON both start the
     * list empty.
     */
    private val _samples = MutableStateFlow<List<HandwritingSample>>(
        runCatching { Json.decodeFromString<List<HandwritingSample>>(file.readText()) }.getOrDefault(emptyList())
    )
    val samples: StateFlow<List<HandwritingSample>> = _samples
    /**
     * Buffered, so exports do not wait for a collector; receiveAsFlow delivers each event once, to
     * one collector.
     */
    private val _events = Channel<CaptureEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()
    // One at a time, so the file always ends with the newest samples and an export sees them written.
    private val io = Dispatchers.IO.limitedParallelism(1)

    fun addSample(sample: HandwritingSample) = update(_samples.value + sample)

    /**
     * Drops every sample with this target; with no match, the content stays the same but the file
     * is still rewritten.
     */
    fun removeAllSamples(target: String) = update(_samples.value.filter { it.target != target })

    fun clearAll() = update(emptyList())

    /**
     * The in-memory list is set first, on the caller's thread, so the screen sees the change at
     * once. The write encodes the list passed in, not whatever _samples holds when the write runs.
     */
    private fun update(samples: List<HandwritingSample>) {
        _samples.value = samples
        viewModelScope.launch(io) {
            file.parentFile?.mkdirs()
            file.writeText(Json.encodeToString(samples))
        }
    }

    /** Offers the samples zip to other apps through the share sheet. */
    fun exportShare() = export(R.string.s_daochushibai_2) { zip ->
        val uri = FileProvider.getUriForFile(getApplication(), "${getApplication<Application>().packageName}.fileprovider", zip)
        // getUriForFile needs the authority (package name plus .fileprovider) to match a
        // FileProvider declared for the app that shares the zip's folder, and throws otherwise;
        // export turns that into an Error event.
        CaptureEvent.Share(uri, tr(R.string.s_xime_shouxiecaijishuju))
    }

    /** Saves the samples zip to the public Downloads folder. */
    fun exportToDownloads() = export(R.string.s_baocunshibai_2) { zip ->
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Before Android 10, the zip is copied as a plain file into the public Downloads
            // folder, replacing one of the same name, and its absolute path is reported.
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            CaptureEvent.Saved(zip.copyTo(File(dir, zip.name), overwrite = true).path)
        } else {
            val resolver = getApplication<Application>().contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, zip.name)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            // From Android 10 on, the zip goes through a new MediaStore Downloads row. A null row
            // or stream makes checkNotNull throw, which export turns into an Error. The location
            // is reported relative, e.g. Download/handwriting_samples_<time>.zip.
            val uri = checkNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))
            checkNotNull(resolver.openOutputStream(uri)).use { out -> zip.inputStream().use { it.copyTo(out) } }
            CaptureEvent.Saved("${Environment.DIRECTORY_DOWNLOADS}/${zip.name}")
        }
    }

    /** Writes samples.json into a zip in the cache and hands it to [deliver]; failures become an Error with [errorRes]. */
    private fun export(errorRes: Int, deliver: (File) -> CaptureEvent) = viewModelScope.launch(io) {
        // The list is read when the export starts; later changes do not reach this zip.
        val samples = _samples.value
        if (samples.isEmpty()) return@launch _events.send(CaptureEvent.Error(tr(R.string.s_zanwucaijiyangben)))
        // Any exception while writing the zip or inside deliver becomes an Error event built from
        // errorRes and the exception's message.
        val event = runCatching {
            val zip = File(getApplication<Application>().cacheDir, "handwriting_capture/handwriting_samples_${System.currentTimeMillis()}.zip")
            zip.parentFile?.mkdirs()
            // use closes the stream, finishing the archive, before deliver reads or shares it; the
            // single entry holds the same JSON as the stored file.
            ZipOutputStream(zip.outputStream()).use {
                it.putNextEntry(ZipEntry("samples.json"))
                it.write(Json.encodeToString(samples).toByteArray())
                it.closeEntry()
            }
            deliver(zip)
        }.getOrElse { CaptureEvent.Error(tr(errorRes, it.message)) }
        _events.send(event)
    }
}
