/*
 * Shows a pet sprite in an overlay window above other apps, but only while the input window is
 * shown and the current field is not a password field. The public methods record two flags, shown
 * and acceptingInput, and then call show or remove, which share view, params and loadJob. show
 * cancels earlier work, loads sprites on the IO dispatcher, checks allowed() again, then builds
 * the layout and adds the view. Size and position come from preferences, scaled to fit above the
 * keyboard top, and a preferences listener re-lays out the window or rebuilds it when those values
 * change.
 */
package com.melrorio.xime.pet

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows the floating pet window while the keyboard is visible and accepts non-password input. */
class PetOverlay(private val context: Context, private val scope: CoroutineScope) {
    private val wm = context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var view: PetView? = null
    private var params: WindowManager.LayoutParams? = null
    private var loadJob: Job? = null
    private var shown = false
    private var acceptingInput = false
    private var watchingPrefs = false
    /**
     * Screen y of the keyboard's top edge, 0 until reported. Values not above minY (or, in bounds,
     * minY plus the window height) fall back to 58% of the screen height.
     */
    private var keyboardTop = 0
    private val anchorLocation = IntArray(2)
    /**
     * Kept as one instance so remove can compare it with PetTapSignal.listener and clear only a
     * listener this overlay installed.
     */
    private val onTap: () -> Unit = { view?.tap() }
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { if (shown && acceptingInput) show() else remove() }
    /**
     * Position and size keys only re-lay out the existing window. Any other key, null included,
     * removes any pending refresh before posting a new one, so a burst of edits leads to one
     * rebuild.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in listOf("x", "y", "size")) {
            val v = view; val p = params
            if (v != null && p != null) {
                position(p)
                runCatching { wm.updateViewLayout(v, p) }
            }
        } else {
            handler.removeCallbacks(refresh)
            handler.post(refresh)
        }
    }

    fun startInput(info: EditorInfo) {
        watchPreferences()
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val klass = info.inputType and InputType.TYPE_MASK_CLASS
        // For example, inputType 0x81 (text class 1 with password variation 0x80) is secure and
        // hides the pet. Number fields count as secure only with the password variation.
        val secure = (klass == InputType.TYPE_CLASS_TEXT && variation in listOf(
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        )) || (klass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        acceptingInput = !secure
        // Re-evaluated right away, because the new field may differ in security from the last one.
        if (shown && acceptingInput) show() else remove()
    }

    fun windowShown() { shown = true; if (acceptingInput) show() }
    fun windowHidden() { shown = false; remove() }
    fun finishInput() { acceptingInput = false; remove() }
    fun keyboardTop(anchor: View?, fallback: Int) {
        anchor?.getLocationOnScreen(anchorLocation)
        // A y of 0 or less means the anchor gave no usable position, so the caller's fallback is
        // used.
        keyboardTop(if (anchor != null && anchorLocation[1] > 0) anchorLocation[1] else fallback)
    }

    fun keyboardTop(y: Int) {
        // Unchanged values return early and skip a window layout update.
        if (keyboardTop == y) return
        keyboardTop = y
        val v = view ?: return; val p = params ?: return
        position(p)
        runCatching { wm.updateViewLayout(v, p) }
    }

    /**
     * Checked both before and after the sprite load, because the window state or preferences can
     * change while loading.
     */
    private fun allowed(): Boolean = acceptingInput && shown &&
        context.getSystemService(UserManager::class.java)!!.isUserUnlocked &&
        PetRepository.prefs(context).getBoolean("enabled", false) && Settings.canDrawOverlays(context)

    private fun watchPreferences() {
        // Registers at most once until close, and not before the user is unlocked.
        if (watchingPrefs || !context.getSystemService(UserManager::class.java)!!.isUserUnlocked) return
        PetRepository.prefs(context).registerOnSharedPreferenceChangeListener(preferenceListener)
        watchingPrefs = true
    }

    private fun show() {
        // Removing first keeps at most one load job and one attached view.
        remove()
        if (!allowed()) return
        loadJob = scope.launch {
            // Holds sprites this coroutine still owns, so the outer finally closes them on
            // cancellation, failure or an early return.
            var loaded: PetSprites? = null
            try {
                // A missing current pet or a load error yields null and ends the launch without a
                // window.
                val sprites = withContext(Dispatchers.IO) {
                    runCatching {
                        val prefs = PetRepository.prefs(context)
                        PetRepository.current(context)?.let {
                            PetSprites.loadCancellable(it, prefs.getString("character", null), prefs.getString("accessory", null), prefs.getStringSet("emotes", emptySet()) ?: emptySet())
                                .also { s -> loaded = s }
                        }
                    }.getOrNull()
                } ?: return@launch
                if (!allowed()) return@launch
                val prefs = PetRepository.prefs(context)
                val draggable = prefs.getBoolean("drag", false)
                val pass = prefs.getBoolean("passthrough", false)
                // Size is in dp, clamped to 100–240. For example, 160 at density 2 gives 320 px
                // wide and 416 px tall.
                val width = (prefs.getInt("size", 160).coerceIn(100, 240) * context.resources.displayMetrics.density).toInt()
                val flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                    if (pass) WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE else 0
                val p = WindowManager.LayoutParams(width, (width * 1.3f).toInt(),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    flags, PixelFormat.TRANSLUCENT)
                p.gravity = Gravity.TOP or Gravity.LEFT
                // On Android 12 and later, the alpha of a passthrough window is capped at the
                // system's maximum obscuring opacity so that touches still reach the app below.
                p.alpha = if (!pass) 1f else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) min(0.78f, context.getSystemService(InputManager::class.java)!!.maximumObscuringOpacityForTouch) else 0.78f
                p.title = "Floating pet"
                position(p)
                val created = PetView(context, sprites)
                if (!pass) {
                    var sx = 0f; var sy = 0f; var ox = 0; var oy = 0; var dragging = false
                    created.setOnTouchListener { _, e -> when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; ox = p.x; oy = p.y; dragging = false }
                        MotionEvent.ACTION_MOVE -> if (draggable) {
                            // A move counts as a drag once the summed x and y distance exceeds 8
                            // px. The new position is clamped to bounds(p).
                            dragging = dragging || (abs(e.rawX - sx) + abs(e.rawY - sy)) > 8; val b = bounds(p); p.x = (ox + e.rawX - sx).toInt().coerceIn(0, b.first); p.y = (oy + e.rawY - sy).toInt().coerceIn(minY(), b.second); runCatching { wm.updateViewLayout(created, p) }
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            // A release that never became a drag counts as a tap.
                            if (e.actionMasked == MotionEvent.ACTION_UP && !dragging) created.performClick()
                            if (!draggable) return@setOnTouchListener true; val b = bounds(p)
                            // The position is saved as fractions of the movable range, so it
                            // survives size and screen changes. For example, x 400 with b.first
                            // 800 stores 0.5.
                            prefs.edit().putFloat("x", p.x.toFloat() / b.first.coerceAtLeast(1)).putFloat("y", (p.y - minY()).toFloat() / (b.second - minY()).coerceAtLeast(1)).apply()
                        }
                        else -> return@setOnTouchListener true
                    }; true }
                }
                try {
                    // view and params are set only after addView succeeds, so remove never tries
                    // to detach a window that was never added.
                    wm.addView(created, p); view = created; params = p
                    PetTapSignal.listener = onTap
                    // Ownership is transferred to the view only after addView succeeds. Cancellation
                    // before that point is cleaned by the nearest finally; if addView fails we close it.
                    loaded = null
                } catch (_: RuntimeException) { }
            } finally { loaded?.close() }
        }
    }

    private fun minY(): Int = (32f * context.resources.displayMetrics.density).toInt()
    private fun bounds(p: WindowManager.LayoutParams): Pair<Int, Int> {
        val dm = context.resources.displayMetrics
        val limit = keyboardTop.takeIf { it > minY() + p.height } ?: (dm.heightPixels * 0.58f).toInt()
        // Returns the largest x and the largest y, keeping an 8 px gap above the limit and never
        // going below minY.
        return max(dm.widthPixels - p.width, 0) to max(limit - p.height - 8, minY())
    }
    private fun position(p: WindowManager.LayoutParams) {
        val dm = context.resources.displayMetrics
        val limit = keyboardTop.takeIf { it > minY() } ?: (dm.heightPixels * 0.58f).toInt()
        val requested = (PetRepository.prefs(context).getInt("size", 160).coerceIn(100, 240) * dm.density).toInt()
        // Width shrinks so that 1.3 × width fits between minY and the limit. For example, limit
        // 1000 and minY 64 allow (1000−64−8)/1.3 ≈ 713, so a requested 320 stays 320.
        p.width = max(min(requested, min(dm.widthPixels, ((limit - minY() - 8).coerceAtLeast(1) / 1.3f).toInt())), 1)
        p.height = (p.width * 1.3f).toInt()
        val prefs = PetRepository.prefs(context); val b = bounds(p)
        // The defaults, 0.85 and 1, place the pet near the right edge and as low as the limits
        // allow.
        p.x = (prefs.getFloat("x", 0.85f).coerceIn(0f,1f) * b.first).toInt()
        p.y = minY() + (prefs.getFloat("y", 1f).coerceIn(0f,1f) * (b.second - minY()).toFloat()).toInt()
    }

    private fun remove() {
        loadJob?.cancel(); loadJob = null
        if (PetTapSignal.listener == onTap) PetTapSignal.listener = null
        // The sprites are closed after the window is removed, because an attached view owns them.
        view?.let { runCatching { wm.removeViewImmediate(it) }; it.sprites.close() }
        view = null; params = null
    }
    fun close() {
        acceptingInput = false; shown = false
        handler.removeCallbacks(refresh)
        // After this, a later startInput can register the listener again.
        if (watchingPrefs) PetRepository.prefs(context).unregisterOnSharedPreferenceChangeListener(preferenceListener)
        watchingPrefs = false
        remove()
    }
}
