package com.melrorio.xime.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.pet.PetSettingsActivity

/** The settings home: one entry per settings page. */
@Composable
fun SettingsMainContent(
    onNavigateToSchema: () -> Unit,
    onNavigateToMarket: () -> Unit,
    onNavigateToTheme: () -> Unit,
    onNavigateToKeyEffect: () -> Unit,
    onNavigateToLayoutDisplay: () -> Unit,
    onNavigateToDictionary: () -> Unit,
    onNavigateToPlugins: () -> Unit,
    onNavigateToModelLocal: () -> Unit,
    onNavigateToSmartPrediction: () -> Unit,
    onNavigateToCorrection: () -> Unit,
    onNavigateToSpeechToText: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onNavigateToClipboard: () -> Unit,
    onNavigateToBackup: () -> Unit,
) {
    val context = LocalContext.current
    SettingsPage(tr(R.string.settings_title), onBack = null) {
        SettingsSection(tr(R.string.s_shurufangan)) {
            SettingsNavItem(tr(R.string.s_shurufangan), tr(R.string.s_guanlishurufangan), onNavigateToSchema)
            SettingsNavItem(tr(R.string.s_fanganshichang), tr(R.string.s_xiazaishurufangan_moxing_chajian), onNavigateToMarket)
            SettingsNavItem(tr(R.string.s_cikuguanli), tr(R.string.s_yonghuciku_kuaijieduanyuyuciti_be6d2), onNavigateToDictionary)
        }
        SettingsSection(tr(R.string.settings_section_appearance)) {
            SettingsNavItem(tr(R.string.s_zhutiyudingzhi), tr(R.string.s_peisefangan), onNavigateToTheme)
            SettingsNavItem(tr(R.string.s_anjianyinxiao), tr(R.string.s_anjianyinxiaohezhendongfankui), onNavigateToKeyEffect)
            SettingsNavItem(tr(R.string.s_bujuyuxianshi), tr(R.string.s_houxuancixianshi_jianpanbujudeng), onNavigateToLayoutDisplay)
        }
        SettingsSection(tr(R.string.s_zhinenglianxiang)) {
            SettingsNavItem(tr(R.string.s_zhinenglianxiang), tr(R.string.s_jiyu_ai_moxingdezhinenglianxia_5cce9), onNavigateToSmartPrediction)
            SettingsNavItem(tr(R.string.s_zhinengjiucuo_shiyanxing), tr(R.string.s_ancuoxianglinjianshigeichujiuz_834ec), onNavigateToCorrection)
            SettingsNavItem(tr(R.string.s_bendimoxing), null, onNavigateToModelLocal)
            SettingsNavItem(tr(R.string.s_yuyinzhuanwenben), null, onNavigateToSpeechToText)
        }
        SettingsSection(tr(R.string.s_chajian)) {
            SettingsNavItem(tr(R.string.s_chajianguanli), null, onNavigateToPlugins)
            SettingsNavItem(tr(R.string.s_jiantieban), null, onNavigateToClipboard)
            SettingsNavItem(tr(R.string.s_tongbuyubeifen), tr(R.string.s_duoshebeicidianhutongyupeizhib_1efa8), onNavigateToBackup)
            SettingsNavItem(tr(R.string.wuwa_pet_privacy_title), null) { PetSettingsActivity.open(context) }
        }
        SettingsSection(tr(R.string.s_guanyu)) {
            SettingsNavItem(tr(R.string.s_guanyuxima), tr(R.string.s_banbenxinxi_kaifazhe_lianxifangshi), onNavigateToAbout)
        }
    }
}
