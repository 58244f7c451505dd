/*
 * Runs after a space press. If the coroutine survives 400 ms, it marks a long press and calls the
 * custom callback. With no callback and speech-to-text enabled, it turns on voice mode, or shows a
 * toast and requests microphone permission.
 */
package com.melrorio.xime.ui.keyboard

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.State

import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.util.PermissionHelper

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * 空格键长按动作处理
 */
internal suspend fun spaceKeyLongPressVoice(
    longPressTriggered: Ref.BooleanRef,
    isSttEnabled: Boolean,
    context: Context,
    currentOnLongPress: State<(() -> Unit)?>,
    currentOnVoiceModeChange: State<((Boolean) -> Unit)?>,
) {
    delay(400)
    // The flag lives in a Ref, so the caller sees that this press became a long press.
    longPressTriggered.element = true
    if (currentOnLongPress.value != null) {
        currentOnLongPress.value?.invoke()
    } else if (isSttEnabled) {
        if (!PermissionHelper.hasRecordAudioPermission(context)) {
            Toast.makeText(
                context,
                tr(R.string.s_xuyaomaikefengquanxiancainengs_3b6e4),
                Toast.LENGTH_SHORT
            ).show()
            PermissionHelper.requestRecordAudioPermission(context)
        } else {
            currentOnVoiceModeChange.value?.invoke(true)
        }
    }
}
