package com.melrorio.xime

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.melrorio.xime.service.XimeInputMethodService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Android's part, played under Robolectric: creates the input method as the system does, binds it to a
 * real EditText in an activity (its EditorInfo and InputConnection), and shows the input view below it.
 */
class ImeHost {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val field = EditText(activity)
    val service: XimeInputMethodService = Robolectric.buildService(XimeInputMethodService::class.java).create().get()
    val inputView = service.onCreateInputView()

    init {
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(field)
        activity.setContentView(layout)
        field.requestFocus()
        while (!service.rimeStartJob.isCompleted) idle()
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        InputMethodService::class.java.getDeclaredMethod(
            "doStartInput", android.view.inputmethod.InputConnection::class.java, EditorInfo::class.java, Boolean::class.java,
        ).apply { isAccessible = true }.invoke(service, ic, info, false)
        service.onStartInputView(info, false)
        // The input view is the root of its own window on a device; here it is a root of the activity's content.
        activity.addContentView(inputView, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        service.onWindowShown()
        idle()
    }

    /**
     * With a physical keyboard: the field has asked for the input method, as a device's does, and the floating
     * candidates view is shown (no window of its own here: it goes under the field).
     */
    fun showCandidatesView(): View = service.onCreateCandidatesView().also {
        InputMethodService::class.java.getDeclaredField("mShowInputRequested").apply { isAccessible = true }.set(service, true)
        activity.addContentView(it, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
