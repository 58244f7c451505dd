/*
 * Tracks which dictionary package supplied each shared file under files/rime by comparing SHA-256
 * hashes. recordIfOverrides compares the flat file with the bundled asset and, when they differ,
 * copies it into a per-package directory under rime/.package-presets. hasActiveOverride checks
 * whether the flat file still matches any of those copies. restoreAfterUninstall uses them to
 * decide whether a file is untouched and what to put back, then deletes the package's directory.
 */
package com.melrorio.xime.settings

import android.content.Context
import com.melrorio.xime.util.FileLogger
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * 共享预设文件的多包共识。
 *
 * 做法：对 `files/rime/` 中的平铺文件做 SHA-256 比对——与打包自带基线
 * 不同 ⇒ 存入该包的私有 store。卸载(本包平铺==本包 store) ⇒ 回退最新
 * 修改的仍存活 store(app rime 资产兜底)。
 */
object SharedPresetOverrides {

    private const val TAG = "SharedPresetOverrides"
    private const val STORE_DIR = ".package-presets"
    private const val ASSETS_RIME_DIR = "rime"

    private fun rimeDir(context: Context) = File(context.filesDir, "rime")

    private fun storeRoot(context: Context) = File(rimeDir(context), STORE_DIR)

    private fun packageStore(context: Context, packageId: String) =
        File(storeRoot(context), packageId)

    /** 若平铺的 [fileName] 与 app 资产基线不同，存其副本到本包 store。 */
    fun recordIfOverrides(context: Context, packageId: String, fileName: String): Boolean {
        val installed = File(rimeDir(context), fileName)
        // Returns false without copying when the flat file is missing or unreadable, has no
        // same-named bundled asset, or equals that asset byte for byte.
        if (!installed.isFile) return false
        val installedSha = installed.sha256() ?: return false
        val baselineSha = context.assetSha256("$ASSETS_RIME_DIR/$fileName") ?: return false
        if (installedSha == baselineSha) return false
        // overwrite keeps only the latest copy per package and file.
        val dir = packageStore(context, packageId).apply { mkdirs() }
        installed.copyTo(File(dir, fileName), overwrite = true)
        FileLogger.i(TAG, "package $packageId overrides shared file $fileName")
        return true
    }

    /** 平铺的 [fileName] 与任一包 store 中的副本一致时返回 true。 */
    fun hasActiveOverride(context: Context, fileName: String): Boolean {
        val flatSha = File(rimeDir(context), fileName).sha256() ?: return false
        val stores = storeRoot(context).listFiles() ?: return false
        // A match means the flat file still equals a copy recorded by some package.
        return stores.any { File(it, fileName).sha256() == flatSha }
    }

    /**
     * 词库包 [packageId] 已卸载：对其安装的文件，若平铺仍是它副本(从未被
     * 编辑)，回退"最新存活 store"或 app 资产；然后销毁本包 store。
     */
    fun restoreAfterUninstall(context: Context, packageId: String, fileNames: Collection<String>) {
        val flatDir = rimeDir(context)
        val ownStore = packageStore(context, packageId)
        for (fileName in fileNames) {
            val flat = File(flatDir, fileName)
            val ownCopy = File(ownStore, fileName)
            // 只回退"从未被用户编辑过"的文件：本包副本 == 现平铺
            val ownSha = ownCopy.sha256()
            // No own copy means this package never overrode the file, and a mismatch means the
            // file changed after recording, so in both cases the flat file is left as it is.
            if (ownSha == null || ownSha != flat.sha256()) continue
            // 找最新修改的存活 store（除本包外）
            val survivor = storeRoot(context).listFiles()?.asSequence()
                ?.filter { it.isDirectory && it.name != packageId }
                ?.mapNotNull { File(it, fileName).takeIf { f -> f.isFile } }
                ?.maxByOrNull { it.lastModified() }
            // The survivor is the other package's copy with the largest lastModified; for copies
            // stamped 100 and 200, the 200 one wins. If there is none, the bundled asset is
            // written.
            if (survivor != null) {
                survivor.copyTo(flat, overwrite = true)
                FileLogger.i(TAG, "restore $fileName from ${survivor.parentFile?.name}")
            } else {
                writeAsset(context, fileName, flat)
                FileLogger.i(TAG, "restore $fileName from app baseline")
            }
        }
        // Runs after the loop even when every file was skipped, so no store is left for this
        // package.
        ownStore.deleteRecursively()
    }

    /** 删除 [packageId] 的 store。 */
    fun removePackage(context: Context, packageId: String) {
        packageStore(context, packageId).deleteRecursively()
    }

    private fun writeAsset(context: Context, fileName: String, target: File) {
        // Failures such as a missing asset are logged, not thrown.
        runCatching {
            target.parentFile?.mkdirs()
            context.assets.open("$ASSETS_RIME_DIR/$fileName").use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }.onFailure { error ->
            FileLogger.e(TAG, "restore asset $fileName failed", error)
        }
    }

    private fun Context.assetSha256(assetPath: String): String? =
        runCatching { assets.open(assetPath).use { it.digest() } }.getOrNull()

    /**
     * Both a missing file and a read error yield null, which callers treat as no hash.
     */
    private fun File.sha256(): String? = runCatching {
        if (!isFile) return null
        inputStream().use { it.digest() }
    }.getOrNull()

    private fun InputStream.digest(): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = read(buf)
            if (read < 0) break
            md.update(buf, 0, read)
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters;
        // byte 0x0a gives "0a".
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
