/*
 * Lists packages found in the market download folders or in the installed manifests, and installs,
 * uninstalls, deletes and cleans them one action at a time. Every action goes through work, which
 * sets busy, runs its block in viewModelScope, clears busy, emits the block's message if there is
 * one, and then refreshes the list. An install that hits files held by other packages stops with a
 * PendingInstall in the state. confirmInstallWithUninstall removes those packages and installs
 * again, while dismissPending drops the install. Deploys run RimeEngine on the IO dispatcher after
 * installed files change.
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
import com.melrorio.xime.settings.SchemaManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A package downloaded into the market folder, installed into rime/, or both. */
data class LocalPackageItem(
    val packageId: String,
    val displayName: String,
    val version: String?,
    val isImport: Boolean,
    val installed: Boolean,
    val downloaded: Boolean,
    val fileCount: Int,
)

/** An install that stopped on files the [others] packages hold. */
data class PendingInstall(val item: LocalPackageItem, val conflicts: List<FileConflictInfo>, val others: List<String>)

/**
 * loading stays true until the first refresh finishes, and busy is non-null while any action runs.
 */
data class SchemaLocalUiState(
    val loading: Boolean = true,
    val items: List<LocalPackageItem> = emptyList(),
    /** The package being worked on, "" for the whole folder. */
    val busy: String? = null,
    val pending: PendingInstall? = null,
)

/** The local packages: install (with uninstalling the packages it conflicts with), uninstall, delete, clean. */
class SchemaLocalViewModel(app: Application) : AndroidViewModel(app) {
    val context: Context get() = getApplication()
    private val _uiState = MutableStateFlow(SchemaLocalUiState())
    val uiState: StateFlow<SchemaLocalUiState> = _uiState
    /**
     * With no replay, a message emitted while nothing collects is lost; the four extra slots let
     * emit return without waiting on a slow collector.
     */
    val messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val items = withContext(Dispatchers.IO) {
                // Ids from both sources are merged and sorted, so a package that is both
                // downloaded and installed appears once: downloaded [b] and installed [a, b] give
                // items a and b.
                val installed = installedPkgs().associateBy { it.packageId }
                (downloadedIds() + installed.keys).sorted().map { id ->
                    val m = installed[id]
                    // The first plain file in the market folder counts as the downloaded archive.
                    // Its name is the display name when the manifest has no name or a blank one,
                    // and the id is the last fallback.
                    val archive = SchemaManager.getMarketDir(context, id).listFiles()?.firstOrNull { it.isFile }
                    // isImport holds for ids with the import prefix or for manifests marked not
                    // downloaded; fileCount is 0 for a package that is only downloaded.
                    LocalPackageItem(
                        id, m?.name?.ifBlank { null } ?: archive?.name ?: id, m?.version,
                        id.startsWith(SchemaManager.IMPORT_PREFIX) || m?.downloaded == false,
                        m != null, archive != null, m?.installedFiles?.size ?: 0,
                    )
                }
            }
            _uiState.update { it.copy(loading = false, items = items) }
        }
    }

    fun installPackage(item: LocalPackageItem) = work(item.packageId) {
        val result = installFromMarketDir(item)
        if (result.conflicts.isEmpty()) return@work finishInstall(result)
        // Only installed packages that claim at least one conflicting file are offered for
        // uninstall; returning null means work emits no message and the pending dialog takes over.
        val others = otherInstalledPackageIds(item).filter { id -> result.conflicts.any { id in it.claimedBy } }
        _uiState.update { it.copy(pending = PendingInstall(item, result.conflicts, others)) }
        null
    }

    /** Uninstalls the packages the pending install conflicts with, then installs it. */
    fun confirmInstallWithUninstall(pending: PendingInstall) = work(pending.item.packageId) {
        _uiState.update { it.copy(pending = null) }
        // Stops at the first package that fails to uninstall and reports its id; the packages
        // before it stay uninstalled and nothing is installed.
        val failed = pending.others.firstOrNull { !uninstallPackage(it) }
        if (failed != null) tr(R.string.s_xiezaishibai, failed)
        else finishInstall(installFromMarketDirAs(pending.item.packageId, pending.item))
    }

    fun dismissPending() = _uiState.update { it.copy(pending = null) }

    fun uninstall(item: LocalPackageItem) = work(item.packageId) {
        // A deploy runs only after a successful uninstall.
        if (!uninstallPackage(item.packageId)) tr(R.string.s_xiezaishibai, item.displayName)
        else if (deploy()) tr(R.string.s_yixiezai) else tr(R.string.s_bushushibai)
    }

    fun deleteDownloaded(item: LocalPackageItem) = work(item.packageId) {
        withContext(Dispatchers.IO) { deleteMarketDir(item) }
        null
    }

    /** Removes the package's files from rime/ and its download. */
    fun delete(item: LocalPackageItem) = work(item.packageId) {
        val ok = withContext(Dispatchers.IO) { deleteItem(item) }
        // Only a package that was installed needs a deploy after its files go; the deploy's result
        // does not change the message.
        if (ok && item.installed) deploy()
        if (ok) null else tr(R.string.s_shanchushibai)
    }

    /** Drops the compiled schemas and deploys them anew. */
    fun clean() = work("") {
        // The Rime data is cleaned on the IO dispatcher before the deploy, so the deploy starts
        // from the cleaned state.
        withContext(Dispatchers.IO) { cleanRime() }
        if (deploy()) tr(R.string.s_fanganbushuwancheng) else tr(R.string.s_bushushibai)
    }

    /**
     * Checks in order: install failure, then no schema found at all, then the deploy result. A
     * successful install with no schema discovered is reported without deploying.
     */
    private suspend fun finishInstall(result: SchemaManager.InstallFromDirResult): String = when {
        !result.success -> tr(R.string.s_anzhuangshibai_2, result.error)
        !withContext(Dispatchers.IO) { hasSchemas() } -> tr(R.string.s_queshao_schema_yaml_wenjian)
        deploy() -> tr(R.string.s_fanganbushuwancheng)
        else -> tr(R.string.s_bushushibai)
    }

    private suspend fun deploy(): Boolean = withContext(Dispatchers.IO) { RimeEngine(context).deploy() }

    private fun work(id: String, block: suspend () -> String?) {
        // The call is dropped while another action runs, so at most one runs at a time; clean
        // passes "" so that busy is non-null for it as well.
        if (_uiState.value.busy != null) return
        _uiState.update { it.copy(busy = id) }
        viewModelScope.launch {
            val message = block()
            _uiState.update { it.copy(busy = null) }
            message?.let { messages.emit(it) }
            // Refresh follows every action, failed ones included, so the list matches the files on
            // disk.
            refresh()
        }
    }
}
