/*
 * Draws the voice page from two flows of service.voiceInput, its recognition state and its partial
 * text, and sends taps back to that object's start, stop and cancel. The LISTENING state alone
 * decides the microphone's colour, what its tap does and whether the hint line shows.
 */
package com.melrorio.xime.ui.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.keyboard.MainType
import com.melrorio.xime.service.XimeInputMethodService
import com.melrorio.xime.speech.RecognitionState

/**
 * The voice main page: listening starts on the way in (after the microphone permission check), the partial text
 * shows, a touch on the microphone ends it and commits the text, cancel drops it; leaving the page cancels too.
 */
@Composable
fun VoiceInputPage(service: XimeInputMethodService, palette: KeyboardPalette) {
    val voice = service.voiceInput
    val state by voice.state.collectAsState()
    val partial by voice.partialText.collectAsState()
    val listening = state == RecognitionState.LISTENING
    // Keyed on Unit, the effect starts one session each time the page is shown, and the
    // recompositions caused by the state flows don't restart it.
    DisposableEffect(Unit) {
        voice.start()
        onDispose { voice.cancel() }
    }
    Column(
        Modifier.fillMaxWidth().height(PAGE_HEIGHT).padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        // The status line shows only while no partial text has come in. PROCESSING with an empty
        // partial shows the recognizing text, and any partial text replaces the status.
        val status = when (state) {
            RecognitionState.LISTENING -> R.string.s_zhengzailingting
            RecognitionState.PROCESSING -> R.string.s_zhengzaishibie
            RecognitionState.ERROR -> R.string.s_shibiechucuo
            RecognitionState.IDLE -> R.string.s_yuyinshuru
        }
        Text(partial.ifEmpty { tr(status) }, color = palette.keyTextColor, fontSize = 18.sp, maxLines = 2)
        // Outside LISTENING, including after an error, a tap starts a new session instead.
        Box(
            Modifier.size(72.dp).background(if (listening) Color(0xFFE53935) else palette.keyBackgroundColor, CircleShape)
                .clickable { if (listening) voice.stop() else voice.start() },
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Filled.Mic, tr(R.string.s_yuyinshuru), Modifier.size(36.dp), tint = if (listening) Color.White else palette.keyTextColor) }
        // The empty text still takes its line while not listening, so the evenly spaced column
        // doesn't shift.
        Text(if (listening) tr(R.string.s_qingchujieshuyuyin) else "", color = palette.keyTextColor.copy(alpha = 0.6f), fontSize = 12.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Cancel drops the session but keeps this page; the other button switches the main
            // keyboard back to FULL.
            PageButton(tr(R.string.s_quxiao), palette, voice::cancel)
            PageButton(tr(R.string.s_fanhuijianpan), palette) { service.keyboardViewModel.switchMain(MainType.FULL) }
        }
    }
}

/**
 * A flat rounded button for the bottom row, coloured like the special keys.
 */
@Composable
private fun PageButton(label: String, palette: KeyboardPalette, onClick: () -> Unit) {
    Box(
        Modifier.background(palette.specialKeyBackgroundColor, RoundedCornerShape(5.dp)).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(label, color = palette.specialKeyTextColor, fontSize = 14.sp) }
}
