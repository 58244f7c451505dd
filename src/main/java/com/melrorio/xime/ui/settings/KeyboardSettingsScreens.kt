/*
 * Compose pages for key feedback, layout and candidates, association, and the key-tap log. On/off
 * options hand SettingsPreferences' getter and setter to PreferenceToggleItem as function
 * references, so the stored value is read and written there. The candidate page size is copied
 * into local state and saved back when the user picks a value. The key-tap log page counts the
 * lines of a file in app storage and can delete that file.
 */
package com.melrorio.xime.ui.settings

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.twotone.Keyboard
import androidx.compose.material.icons.twotone.Psychology
import androidx.compose.material.icons.twotone.TouchApp
import androidx.compose.material.icons.twotone.Vibration
import androidx.compose.material.icons.twotone.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.model.ModelStorage
import com.melrorio.xime.settings.SettingsPreferences
import java.io.File

/** Key sound and vibration, which the keys read as they are pressed. */
@Composable
fun KeyEffectSettingsContent(onBack: () -> Unit) {
    SettingsPage(tr(R.string.s_anjianyinxiaohezhendongfankui), onBack) {
        SettingsSection(tr(R.string.s_anjianyinxiao)) {
            PreferenceToggleItem(Icons.TwoTone.VolumeUp, tr(R.string.s_qiyonganjianyin), tr(R.string.s_anjianshibofangyinxiao),
                SettingsPreferences::isKeySoundEnabled, SettingsPreferences::setKeySoundEnabled)
        }
        SettingsSection(tr(R.string.s_zhendongfankui)) {
            PreferenceToggleItem(Icons.TwoTone.Vibration, tr(R.string.s_zhendongfankui), tr(R.string.s_xuanzeshifougensuixitongshezhi),
                SettingsPreferences::isKeyVibrationEnabled, SettingsPreferences::setKeyVibrationEnabled)
        }
    }
}

/** The keyboard's layout and candidate settings: the split landscape keyboard and candidates per page. */
@Composable
fun LayoutDisplaySettingsContent(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read once from preferences at first composition; after that, the local value drives the
    // label and the dialog's selection.
    var pageSize by remember { mutableIntStateOf(SettingsPreferences.getCandidatePageSize(ctx)) }
    var choosing by remember { mutableStateOf(false) }
    SettingsPage(tr(R.string.s_bujuyuxianshi), onBack) {
        SettingsSection(tr(R.string.s_jianpanbuju)) {
            PreferenceToggleItem(Icons.TwoTone.Keyboard, tr(R.string.s_hengpingshiyongfentijianpan), tr(R.string.s_guanbihou_hengpingjiangxianshi_e98c9),
                SettingsPreferences::isSplitLayoutEnabled, SettingsPreferences::setSplitLayoutEnabled)
        }
        SettingsSection(tr(R.string.s_houxuanci)) {
            // The count follows the label only when it is positive: 5 shows ": 5", while 0 shows
            // the label alone.
            SettingsNavItem(tr(R.string.s_meiyehouxuancishu) + if (pageSize > 0) ": $pageSize" else "",
                tr(R.string.s_xiugaihouxudaofanganshezhizhon_603c8)) { choosing = true }
        }
    }
    if (choosing) {
        // Eight choices, 3 to 10, each using the number as its text. The current value is matched
        // as a string, so a stored value outside 3..10 leaves nothing marked. A pick is parsed
        // back to Int, saved, and closes the dialog.
        SettingsSingleChoiceDialog(tr(R.string.s_meiyehouxuancishu), (3..10).map { SettingsChoiceOption("$it", "$it", "") }, "$pageSize",
            onSelect = { pageSize = it.toInt(); SettingsPreferences.setCandidatePageSize(ctx, pageSize); choosing = false },
            onDismiss = { choosing = false })
    }
}

/** Association after a committed word: once or on and on; and where the prediction models are kept. */
@Composable
fun SmartPredictionSettingsContent(onBack: () -> Unit, onNavigateToLocalModels: () -> Unit, onNavigateToModelDetail: (String) -> Unit) {
    // The model folder is requested with an empty id, and its path becomes the subtitle of the
    // local models item.
    val modelsDir = ModelStorage.getModelDir(LocalContext.current, "").path
    SettingsPage(tr(R.string.s_zhinenglianxiang), onBack) {
        SettingsSection(tr(R.string.s_lianxiangxingwei)) {
            PreferenceToggleItem(Icons.TwoTone.Psychology, tr(R.string.s_dancilianxiang), tr(R.string.s_lianxiangcishangpingyicihoutin_29aac),
                SettingsPreferences::isSingleAssociationMode, SettingsPreferences::setSingleAssociationMode)
        }
        SettingsSection(tr(R.string.s_zhinenglianxiangmoxing)) {
            SettingsNavItem(tr(R.string.s_bendimoxing), modelsDir, onNavigateToLocalModels)
        }
    }
}

/** The key-tap log the correction model learns from (one JSON line per tap, written by the keys). */
internal fun keyTapLogFile(ctx: Context) = File(ctx.filesDir, "logs/key_tap.jsonl")

/** The key-tap log's switch and how many taps it holds. */
@Composable
fun CorrectionSettingsContent(onBack: () -> Unit) {
    val file = keyTapLogFile(LocalContext.current)
    // Lines are counted once, at first composition, and useLines closes the file afterwards. A
    // missing file counts 0, and the number does not follow taps logged while the page is open.
    var taps by remember { mutableIntStateOf(if (file.exists()) file.useLines { it.count() } else 0) }
    SettingsPage(tr(R.string.s_zhinengjiucuo_shiyanxing), onBack) {
        SettingsSection(tr(R.string.s_anjianzuobiaorizhi)) {
            PreferenceToggleItem(Icons.TwoTone.TouchApp, tr(R.string.s_anjianzuobiaorizhi), tr(R.string.s_kaiqihoujilumeicianjiandechumo_772f1),
                SettingsPreferences::isKeyTapLogEnabled, SettingsPreferences::setKeyTapLogEnabled)
        }
        Text(tr(R.string.s_gong_tiao, taps))
        Text(tr(R.string.s_bushangchuan_buhanshuruneirong_3e49b), style = MaterialTheme.typography.bodySmall)
        // Deletes the file and zeroes the shown count; the log switch is left as it is.
        TextButton(onClick = { file.delete(); taps = 0 }) { Text(tr(R.string.s_qingchurizhi)) }
    }
}
