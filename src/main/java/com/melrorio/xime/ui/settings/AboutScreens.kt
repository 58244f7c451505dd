/*
 * Builds the settings pages about the app: the about page with its version lines and links, the
 * privacy text, the licence list and the developer options. Each is a SettingsPage with a
 * translated title and the caller's onBack. Navigation is left to the callbacks passed in. The
 * licence page draws from the LICENSES list below.
 */
package com.melrorio.xime.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr

/** The app's version and the pages about it. */
@Composable
fun AboutContent(
    onBack: () -> Unit,
    onNavigateToPrivacy: () -> Unit,
    onNavigateToLicenses: () -> Unit,
    onNavigateToLogViewer: () -> Unit,
    onNavigateToDeveloper: () -> Unit,
    onNavigateToStorage: () -> Unit,
) {
    val ctx = LocalContext.current
    // Flags 0 asks for no extra package data, since only the version name and code are read. The
    // lookup runs on each composition of this page.
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    SettingsPage(tr(R.string.s_guanyuxima), onBack) {
        Text(tr(R.string.app_name), style = MaterialTheme.typography.titleLarge)
        // PackageInfoCompat gives the long version code on every API level, including those from
        // before the long code existed.
        Text(tr(R.string.s_banben, info.versionName, PackageInfoCompat.getLongVersionCode(info)))
        // Build.VERSION.RELEASE is the user-visible Android release string.
        Text(tr(R.string.s_xitongbanben) + ": Android ${Build.VERSION.RELEASE}")
        Text(tr(R.string.s_ximashikaiyuanruanjian_yuandai_3c8a7), style = MaterialTheme.typography.bodySmall)
        // The links appear in this order, and each one only calls its callback.
        SettingsSection(tr(R.string.s_guanyu)) {
            SettingsNavItem(tr(R.string.s_yinsicelve), null, onNavigateToPrivacy)
            SettingsNavItem(tr(R.string.s_kaiyuanxukezheng), null, onNavigateToLicenses)
            SettingsNavItem(tr(R.string.s_rizhichakanqi), null, onNavigateToLogViewer)
            SettingsNavItem(tr(R.string.s_cunchukongjian), null, onNavigateToStorage)
            SettingsNavItem(tr(R.string.s_kaifazhexuanxiang), null, onNavigateToDeveloper)
        }
    }
}

@Composable
fun PrivacyPolicyContent(onBack: () -> Unit) {
    SettingsPage(tr(R.string.s_yinsicelve), onBack) {
        // Headings in titleMedium alternate with plain paragraphs.
        Text(tr(R.string.s_ximayinsicelve), style = MaterialTheme.typography.titleMedium)
        Text(tr(R.string.s_ximabushoujirenhegerenshenfenx_7e0f8))
        Text(tr(R.string.s_bendicunchu), style = MaterialTheme.typography.titleMedium)
        Text(tr(R.string.s_ximajiangyonghushezhi_yonghuci_e9dfb))
        Text(tr(R.string.s_jiantiebangongnengjinzainindes_cfa37))
    }
}

/** The libraries and data the app ships with. */
internal val LICENSES = listOf(
    LicenseItem("librime", "BSD-3-Clause", "https://github.com/rime/librime"),
    LicenseItem("Rime luna-pinyin, stroke, essay, prelude", "LGPL-3.0", "https://github.com/rime"),
    LicenseItem("AndroidX, Jetpack Compose, Room", "Apache-2.0", "https://developer.android.com/jetpack"),
    LicenseItem("Kotlin, kotlinx.coroutines, kotlinx.serialization", "Apache-2.0", "https://kotlinlang.org"),
    LicenseItem("Ktor", "Apache-2.0", "https://ktor.io"),
    LicenseItem("OkHttp", "Apache-2.0", "https://square.github.io/okhttp"),
    LicenseItem("Coil", "Apache-2.0", "https://coil-kt.github.io/coil"),
    LicenseItem("kaml", "Apache-2.0", "https://github.com/charleskorn/kaml"),
    LicenseItem("quickjs-kt", "Apache-2.0", "https://github.com/dokar3/quickjs-kt"),
    LicenseItem("QuickJS", "MIT", "https://bellard.org/quickjs"),
    LicenseItem("Apache Commons Compress", "Apache-2.0", "https://commons.apache.org/compress"),
    LicenseItem("JNA", "Apache-2.0", "https://github.com/java-native-access/jna"),
)

@Composable
fun LicensesContent(onBack: () -> Unit) {
    SettingsPage(tr(R.string.s_kaiyuanxukezheng), onBack) {
        // Each entry shows its name, its licence through the s_xuke format and its URL. The URL is
        // coloured like a link but has no click handler.
        LICENSES.forEach { item ->
            Column(Modifier.padding(vertical = 4.dp)) {
                Text(item.name, style = MaterialTheme.typography.titleSmall)
                Text(tr(R.string.s_xuke, item.license), style = MaterialTheme.typography.bodySmall)
                Text(item.url, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

@Composable
fun DeveloperContent(onBack: () -> Unit, onNavigateToHandwritingCapture: () -> Unit) {
    SettingsPage(tr(R.string.s_kaifazhexuanxiang), onBack) {
        Text(tr(R.string.s_kaifazhegongnengjinyongyushuju_9fa06), style = MaterialTheme.typography.bodySmall)
        SettingsSection(tr(R.string.s_shouxie)) {
            // Handwriting capture is this page's only entry, and the only item in this file given
            // a second string instead of null.
            SettingsNavItem(tr(R.string.s_shouxieshujucaiji), tr(R.string.s_zhantieyiduanhua_zhuzicaijibiji), onNavigateToHandwritingCapture)
        }
    }
}
