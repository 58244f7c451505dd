/*
 * Wraps a SharedPreferences listener and a lifecycle observer as a Compose DisposableEffectResult,
 * so one dispose call detaches both.
 */
package com.melrorio.xime.pet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Disposes prefs listener + lifecycle observer on dispose. */
class PrefsListenerDisposable(
    private val prefs: android.content.SharedPreferences,
    private val listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change; neither removal
     * depends on the other.
     */
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        owner.lifecycle.removeObserver(observer)
    }
}
