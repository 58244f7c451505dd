/*
 * Waits out the space key's long-press delay, then vibrates and reports a SwipeState that opens
 * the long-press list over the key's bounds as they are at that moment.
 */
package com.melrorio.xime.ui.keyboard

import android.view.HapticFeedbackConstants
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

/**
 * 空格键长按：震动反馈并显示长按选项
 */
internal suspend fun spaceKeyLongPressItems(
    triggered: Ref.BooleanRef,
    view: View,
    onSwipeStateChange: ((SwipeState, Rect) -> Unit)?,
    items: List<String>,
    currentLongPressDrawableIds: State<List<Int>?>,
    buttonBounds: MutableState<Rect>,
) {
    // Cancelling during this delay leaves triggered false and shows nothing.
    delay(400)
    // The flag lives in the caller's BooleanRef, so once this returns the caller can tell a long
    // press from a tap.
    triggered.element = true
    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    // Selection starts at the first item.
    onSwipeStateChange?.invoke(
        SwipeState(
            isLongPressShowing = true,
            isSpaceKey = true,
            longPressItems = items,
            selectedIndex = 0,
            longPressDrawableIds = currentLongPressDrawableIds.value
        ),
        buttonBounds.value
    )
}
