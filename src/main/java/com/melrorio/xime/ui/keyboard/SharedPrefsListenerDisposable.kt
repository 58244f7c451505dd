/*
 * Wraps a SharedPreferences change listener as a DisposableEffectResult, so disposing the effect
 * unregisters that same listener from those preferences.
 */
package com.melrorio.xime.ui.keyboard

import android.content.SharedPreferences

import androidx.compose.runtime.DisposableEffectResult

/**
 * SharedPreferences 变更监听器包装器，支持在 Composable 中自动取消注册
 */
class SharedPrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
