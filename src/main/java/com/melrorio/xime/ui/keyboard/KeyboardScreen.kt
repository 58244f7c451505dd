package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.KeyboardPage
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.keyboard.OverlayRoute
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.ui.theme.DividerColor
import com.melrorio.xime.ui.theme.KeyBackground
import com.melrorio.xime.ui.theme.KeyTextColor
import com.melrorio.xime.ui.theme.KeyboardBackground

private val LETTER_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm")

/** The input view: the candidate bar over the letter page; every key goes through the router. */
@Composable
fun KeyboardScreen(service: XimeInputMethodService) {
    val candidates by service.candidateState.collectAsState()
    val page by service.keyboardViewModel.page.collectAsState()
    val onKey = service.router::handleKeyPress
    Column(Modifier.fillMaxWidth().background(KeyboardBackground).padding(bottom = 4.dp)) {
        val route = (page as? KeyboardPage.Overlay)?.route
        when (route) {
            is OverlayRoute.Clipboard -> return@Column ClipboardOverlay(service, route)
            OverlayRoute.ToolPanel -> return@Column ToolPanelOverlay(service)
            OverlayRoute.Emoji -> return@Column EmojiOverlay(service)
            else -> {}
        }
        if ((page as? KeyboardPage.Main)?.type == MainType.VOICE) return@Column VoiceInputPage(service)
        Row(
            Modifier.fillMaxWidth().height(44.dp).horizontalScroll(rememberScrollState()).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (candidates.displayText.isNotEmpty()) Text(candidates.displayText, color = DividerColor.copy(red = 0.4f), fontSize = 14.sp)
            candidates.candidates.forEachIndexed { i, text ->
                Text(text, color = KeyTextColor, fontSize = 20.sp, modifier = Modifier.clickable { service.router.selectCandidate(i) }.padding(10.dp))
            }
        }
        LETTER_ROWS.forEachIndexed { r, row ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp), horizontalArrangement = Arrangement.Center) {
                row.forEach { c -> Key(c.toString(), c.toString(), onKey) }
                if (r == LETTER_ROWS.lastIndex) Key(tr(R.string.keyboard_delete), "delete", onKey, weight = 1.5f)
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 3.dp)) {
            Key(tr(R.string.s_jiantieban), "clipboard", { service.keyboardViewModel.openOverlay(OverlayRoute.Clipboard()) }, weight = 1.5f)
            Key("，", ",", onKey)
            Key(tr(R.string.keyboard_space), "space", onKey, weight = 5f)
            Key("。", ".", onKey)
            Key(tr(R.string.s_huiche), "enter", onKey, weight = 1.5f)
        }
    }
}

@Composable
private fun RowScope.Key(label: String, key: String, onKey: (String) -> Unit, weight: Float = 1f) {
    Box(
        Modifier.weight(weight).height(46.dp).padding(3.dp)
            .background(KeyBackground, RoundedCornerShape(5.dp)).clickable { onKey(key) },
        contentAlignment = Alignment.Center,
    ) { Text(label, color = KeyTextColor, fontSize = if (label.length > 1) 14.sp else 20.sp) }
}
