/*
 * Lists the keyboard's colour schemes, each with a small preview, its name and a radio button, and
 * saves the one tapped. The schemes come from KeysConfigHelper, and the system's dynamic scheme is
 * added last when DynamicThemes.create returns one. A tap updates the local selection, stores the
 * id in SettingsPreferences and then calls onThemeChanged. The first selection is the saved id, or
 * KeysConfigHelper's light default when none is saved.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.settings.SettingsPreferences
import com.melrorio.xime.ui.theme.DynamicThemes

/** The keyboard's colour schemes (xime.yaml's and the system's dynamic one): the one picked colours the keyboard. */
@Composable
fun ThemeSettingsContent(onBack: () -> Unit, onThemeChanged: () -> Unit) {
    val ctx = LocalContext.current
    val schemes = remember {
        // Loads the keys configuration before its schemes are listed; both run once, inside
        // remember.
        KeysConfigHelper.load(ctx)
        // The schemes from the configuration are named by their id, and their preview colours are
        // taken from the scheme's background, key and key-text colours.
        KeysConfigHelper.getColorSchemes().map { (id, s) ->
            ThemeOption(id, id, ThemeKeyboardPreviewColor(s.keyboardBackground), ThemeKeyboardPreviewColor(s.keyBackground), ThemeKeyboardPreviewColor(s.keyText))
        } + listOfNotNull(DynamicThemes.create(ctx)?.palette(false)?.let {
            // Added only when DynamicThemes.create gives a theme; its preview uses the light
            // palette (palette(false)) and a translated name instead of its id.
            ThemeOption(DynamicThemes.THEME_ID, tr(R.string.s_dongtaipeise), it.keyboardBackgroundColor, it.keyBackgroundColor, it.keyTextColor)
        })
    }
    // Falls back to the light scheme id when no choice is saved.
    var selected by remember { mutableStateOf(SettingsPreferences.getKeyboardColorScheme(ctx) ?: KeysConfigHelper.getColorSchemeId(false)) }
    SettingsPage(tr(R.string.s_zhutiyudingzhi), onBack) {
        SettingsSection(tr(R.string.s_peisefangan)) {
            schemes.forEach { (id, name, bg, key, text) ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Local state changes first so the radio button moves at once; the choice
                        // is then saved, and only after that is the caller told.
                        selected = id
                        SettingsPreferences.setKeyboardColorScheme(ctx, id)
                        onThemeChanged()
                    }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The preview is a 56×36 dp keyboard background holding one 24 dp key with an
                    // "A" in the key-text colour.
                    Box(Modifier.size(56.dp, 36.dp).background(bg, RoundedCornerShape(4.dp)), Alignment.Center) {
                        Box(Modifier.size(24.dp).background(key, RoundedCornerShape(3.dp)), Alignment.Center) {
                            Text("A", color = text)
                        }
                    }
                    Text(name, Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyLarge)
                    // onClick is null: the whole row's clickable takes the tap, so the button adds
                    // no second handler.
                    RadioButton(selected = id == selected, onClick = null)
                }
            }
        }
        Text(tr(R.string.s_tishi_peiseqiehuanhoushezhiyem_f78e8), style = MaterialTheme.typography.bodySmall)
    }
}

/** A colour scheme as the theme page lists it: its id, name and the preview's background, key and key-text colours. */
private data class ThemeOption(val id: String, val name: String, val bg: Color, val key: Color, val text: Color)
