/*
 * Fetches the market's JSON catalogues of schemes, models, plugins and layouts from a list of
 * mirror bases, and downloads package files. The data classes describe catalogue entries, and
 * MarketIndex wraps them with the item serializer the caller passes. MarketClient.fetch tries each
 * base in order and returns the first catalogue that decodes. download streams a file into
 * "<target>.part", hashing it as it goes, and renames it onto the target only after an optional
 * SHA-256 check passes.
 */
package com.melrorio.xime.settings

import android.content.Context
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelVersion
import com.melrorio.xime.util.FileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/** One catalogue of the market (`<base>/<kind>.json`): its items, where they come from and when it was made. */
@Serializable
data class MarketIndex<T>(val items: List<T> = emptyList(), val source: String = "", val updatedAt: String = "")

/**
 * One release of a scheme; when the catalogue leaves out download, an empty DownloadItem stands
 * in.
 */
@Serializable
data class SchemeVersion(val version: String, val date: String = "", val changelog: String = "", val download: DownloadItem = DownloadItem())

@Serializable
data class MarketScheme(
    val id: String,
    val name: String,
    val description: String = "",
    val author: String = "",
    val license: String = "",
    val homepage: String = "",
    val minAppVersion: String = "",
    val dependencies: List<String> = emptyList(),
    /** Newest first. */
    val versions: List<SchemeVersion> = emptyList(),
)

/** A scheme of the market list with what is installed of it. */
data class MarketSchemeItem(val scheme: MarketScheme, val installedVersion: String? = null) {
    /**
     * Takes the first entry because versions are listed newest first; null when the scheme lists
     * no versions.
     */
    val latest: SchemeVersion? get() = scheme.versions.firstOrNull()
    /**
     * Versions are compared as plain strings with no ordering, so any difference counts as an
     * update, while a scheme that isn't installed never shows one.
     */
    val hasUpdate: Boolean get() = installedVersion != null && latest != null && latest?.version != installedVersion
}

@Serializable
data class MarketModel(
    val id: String,
    val name: String,
    val description: String = "",
    /** prediction, handwriting, asr or other. */
    val category: String = "",
    val versions: List<ModelVersion> = emptyList(),
)

@Serializable
data class MarketPluginVersion(val version: String, val changelog: String = "", val download: DownloadItem = DownloadItem())

@Serializable
data class MarketPluginItem(
    val id: String,
    val name: String,
    val description: String = "",
    val author: String = "",
    val category: String = "",
    /** The current version. */
    val version: String = "",
    val versions: List<MarketPluginVersion> = emptyList(),
    val capabilities: PluginCapabilities? = null,
    val network: PluginNetworkPolicy? = null,
)

@Serializable
data class MarketLayout(
    val id: String,
    val name: String,
    val description: String = "",
    val author: String = "",
    val version: String = "",
    val previews: List<String> = emptyList(),
    /** The layout's xime.custom.yaml. */
    val download: DownloadItem = DownloadItem(),
)

/** The market's catalogues and downloads, from the addresses the settings name. */
object MarketClient {
    /**
     * The catalogue kinds; each names the file "<kind>.json" fetched below a base.
     */
    const val SCHEMES = "schemes"
    const val MODELS = "models"
    const val PLUGINS = "plugins"
    const val LAYOUTS = "layouts"

    /**
     * OkHttp applies the read timeout to each read, not to the whole body, so a long download only
     * fails after 120 s with no data.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build()
    /**
     * Lets catalogues carry fields these classes don't declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The catalogue of [kind] from the first mirror that answers. */
    suspend fun <T> fetch(context: Context, kind: String, item: KSerializer<T>): MarketIndex<T> = withContext(Dispatchers.IO) {
        // Bases come from the settings and are tried in the order given.
        val bases = SettingsPreferences.getMarketBaseUrls(context)
        for (base in bases) {
            try {
                http.newCall(Request.Builder().url("$base/$kind.json").build()).execute().use { response ->
                    if (response.isSuccessful) {
                        // A body that fails to decode throws, and the catch below then moves on to
                        // the next base.
                        return@withContext json.decodeFromString(MarketIndex.serializer(item), response.body!!.string())
                    }
                    // A non-2xx status is logged and the loop tries the next base.
                    FileLogger.w("MarketClient", "$base/$kind.json: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                // Network errors and decode errors alike are logged, then the next base is tried.
                FileLogger.w("MarketClient", "$base/$kind.json: $e")
            }
        }
        // Reached when every base failed or the list was empty; the message carries the number of
        // bases.
        throw IOException(tr(R.string.s_wufalianjiedaofanganshichang_y_12d9b, bases.size))
    }

    /**
     * Wraps the plugin catalogue into PluginsFetch, keeping its items, source and update time.
     */
    suspend fun fetchPlugins(context: Context): PluginsFetch =
        fetch(context, PLUGINS, MarketPluginItem.serializer()).let { PluginsFetch(it.items, it.source, it.updatedAt) }

    /** Downloads [url] into [target], reporting progress (0..1); a [sha256] that doesn't match fails it and leaves [target] as it was. */
    suspend fun download(url: String, target: File, sha256: String?, onProgress: (Float) -> Unit = {}) = withContext(Dispatchers.IO) {
        // A blank address is rejected before any request or file is made.
        if (url.isBlank()) throw IOException(tr(R.string.s_queshaoxiazaidizhi))
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException(tr(R.string.s_xiazaishibai_http, response.code))
            val body = response.body!!
            // This is -1 when the server sends no length, and then no progress is reported.
            val total = body.contentLength()
            // Bytes go to "<target>.part" first, so the target is untouched until the download
            // completes and is checked.
            val part = File(target.path + ".part").apply { parentFile?.mkdirs() }
            // The hash is updated as the bytes stream, so the file is never read a second time.
            val digest = MessageDigest.getInstance("SHA-256")
            try {
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            digest.update(buffer, 0, n)
                            done += n
                            // For example, 512 KiB done of 2 MiB gives 0.25.
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                // Gives lower-case hex, two digits per byte, 64 characters in all.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                // A null or blank expected hash skips the check; otherwise case and surrounding
                // spaces of the expected value don't matter.
                if (!sha256.isNullOrBlank() && !actual.equals(sha256.trim(), ignoreCase = true)) throw IOException("sha256 mismatch: $url")
            } catch (e: Exception) {
                // A failed read, a failed write or a hash mismatch each delete the partial file
                // before the error is rethrown.
                part.delete()
                throw e
            }
            // The file is renamed only after the hash check passes; a failed rename throws.
            if (!part.renameTo(target)) throw IOException("can't write $target")
        }
    }
}
