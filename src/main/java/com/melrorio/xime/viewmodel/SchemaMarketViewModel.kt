/*
 * Fetches the scheme catalogue from the market and pairs each scheme with the version in the
 * installed manifests, then downloads, installs and deploys one chosen version per scheme.
 * Downloads of different schemes may run at once: the progress map shows each download's fraction
 * and also blocks a second download of the same scheme. Each download ends by removing its
 * progress entry, emitting a message if there is one, and reloading the catalogue so the installed
 * versions are current. An install that hits files held by other packages is left in conflict for
 * the screen until dismissConflict.
 */
package com.melrorio.xime.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.rime.RimeEngine
import com.melrorio.xime.settings.FileConflictInfo
import com.melrorio.xime.settings.MarketClient
import com.melrorio.xime.settings.MarketScheme
import com.melrorio.xime.settings.MarketSchemeItem
import com.melrorio.xime.settings.SchemaManager
import com.melrorio.xime.settings.SchemaManifestManager
import com.melrorio.xime.settings.SchemeVersion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * loading starts true, and error holds the message of the last failed fetch.
 */
data class SchemaMarketUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val items: List<MarketSchemeItem> = emptyList(),
    val source: String = "",
    val updatedAt: String = "",
    /** Scheme id to the version picked on its detail page. */
    val selectedVersions: Map<String, String> = emptyMap(),
    /** Scheme id to download progress (0..1) while it downloads and installs. */
    val progress: Map<String, Float> = emptyMap(),
    /** A scheme whose install stopped on files other packages hold. */
    val conflict: Pair<MarketScheme, List<FileConflictInfo>>? = null,
)

/** The scheme market: the catalogue with what is installed, and downloads that install and deploy. */
class SchemaMarketViewModel(app: Application) : AndroidViewModel(app) {
    private val context: Context get() = getApplication()
    private val _uiState = MutableStateFlow(SchemaMarketUiState())
    val uiState: StateFlow<SchemaMarketUiState> = _uiState
    /** One-off messages for a snackbar or toast. */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            try {
                val index = MarketClient.fetch(context, MarketClient.SCHEMES, MarketScheme.serializer())
                val installed = withContext(Dispatchers.IO) {
                    // Maps scheme id to installed version; a scheme that is not installed looks up
                    // as null.
                    SchemaManifestManager.getInstalledPackages(context).associate { it.packageId to it.version }
                }
                _uiState.update {
                    it.copy(
                        loading = false, error = null, source = index.source, updatedAt = index.updatedAt,
                        items = index.items.map { s -> MarketSchemeItem(s, installed[s.id]) },
                    )
                }
            } catch (e: Exception) {
                // On failure the previous items stay, and only loading and error change.
                _uiState.update { it.copy(loading = false, error = e.message) }
            }
        }
    }

    fun selectVersion(schemeId: String, version: String) {
        _uiState.update { it.copy(selectedVersions = it.selectedVersions + (schemeId to version)) }
    }

    /** The picked version, else the newest. */
    fun downloadScheme(item: MarketSchemeItem) {
        // A picked version that is no longer in the scheme's list falls back to latest; with no
        // latest, nothing happens.
        val picked = _uiState.value.selectedVersions[item.scheme.id]
        (item.scheme.versions.firstOrNull { it.version == picked } ?: item.latest)?.let { downloadVersion(item, it) }
    }

    fun updateScheme(item: MarketSchemeItem) {
        // Always takes the latest version and ignores any picked one.
        item.latest?.let { downloadVersion(item, it) }
    }

    fun dismissConflict() = _uiState.update { it.copy(conflict = null) }

    /** Downloads [version] into the scheme's market folder, replaces what is installed of it, and deploys. */
    fun downloadVersion(item: MarketSchemeItem, version: SchemeVersion) {
        val id = item.scheme.id
        // A scheme that is already downloading is ignored. The 0 entry is set before launch, so a
        // second tap in the same frame is caught too.
        if (id in _uiState.value.progress) return
        _uiState.update { it.copy(progress = it.progress + (id to 0f)) }
        viewModelScope.launch {
            val message = try {
                val dir = SchemaManager.getMarketDir(context, id)
                val url = version.download.url
                // The market folder is emptied first, so the new archive ends up the only file in
                // it.
                withContext(Dispatchers.IO) { dir.deleteRecursively() }
                // The file name is the last path segment of the URL without its query, so
                // a/b/pack.zip?x=1 gives pack.zip. Each progress callback overwrites the scheme's
                // fraction.
                MarketClient.download(url, File(dir, url.substringBefore('?').substringAfterLast('/')), version.download.sha256) { p ->
                    _uiState.update { it.copy(progress = it.progress + (id to p)) }
                }
                // The old files of an installed scheme are removed through its manifest before the
                // new version installs, so files it held are not counted as conflicts.
                if (item.installedVersion != null) withContext(Dispatchers.IO) { SchemaManifestManager.uninstallWithManifest(context, id) }
                // true copies dicts into user data, as installFromMarketDir does for packages that
                // are not imported.
                val result = SchemaManager.installPackageFromMarketDir(context, id, item.scheme.name, version.version, true)
                when {
                    // Conflicts are checked first and emit no message; the screen shows the scheme
                    // and its conflicts instead.
                    result.conflicts.isNotEmpty() -> null.also { _uiState.update { it.copy(conflict = item.scheme to result.conflicts) } }
                    !result.success -> tr(R.string.s_anzhuangshibai_2, result.error)
                    withContext(Dispatchers.IO) { RimeEngine(context).deploy() } -> tr(R.string.s_fanganbushuwancheng)
                    else -> tr(R.string.s_bushushibai)
                }
            } catch (e: Exception) {
                // Any exception from the download, the uninstall or the install becomes a
                // download-failed message.
                tr(R.string.s_xiazaishibai_4, e.message)
            }
            // The entry is removed on every path, so the scheme can be downloaded again.
            _uiState.update { it.copy(progress = it.progress - id) }
            message?.let { messages.emit(it) }
            // The reload picks up the version the manifests now record.
            load()
        }
    }
}
