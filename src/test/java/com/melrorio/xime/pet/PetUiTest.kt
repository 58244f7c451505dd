package com.melrorio.xime.pet

import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
// Native graphics: PetRepository checks real PNG headers (legacy graphics reports no MIME type).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PetUiTest {
    @get:Rule val rule = createAndroidComposeRule<PetSettingsActivity>()

    private fun preview(view: View): PetView? =
        view as? PetView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { preview(g.getChildAt(it)) } }

    // The preview is state written outside composition: waitForIdle runs the main looper and, as
    // Compose's idling check does, sends the snapshot's apply notifications, so the composition
    // takes it even when an earlier test in this JVM left Compose's own notifier stuck.
    @Test
    fun screenShowsThePreviewAndACharacterChoiceReloadsIt() {
        rule.waitUntil(30_000) { rule.waitForIdle(); preview(rule.activity.window.decorView) != null }
        rule.onNodeWithText("全图鉴已就绪").assertExists()
        rule.onNodeWithText("角色：蓝团").performClick()
        rule.onNodeWithText("橙团").performClick()
        rule.waitUntil(30_000) { rule.waitForIdle(); preview(rule.activity.window.decorView)?.sprites?.character?.id == "orange" }
        rule.onNodeWithText("戳一下").performClick()
    }

    @Test
    fun overlayShowsOnATextFieldAndHidesOnAPasswordField() {
        ShadowSettings.setCanDrawOverlays(true)
        val context = rule.activity.applicationContext
        rule.waitUntil(30_000) { PetRepository.current(context) != null }
        val overlay = PetOverlay(context, CoroutineScope(Dispatchers.Main))
        overlay.startInput(EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT })
        overlay.windowShown()
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); PetTapSignal.listener != null }
        PetTapSignal.listener!!.invoke()
        overlay.startInput(EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD })
        assertNull(PetTapSignal.listener)
        overlay.close()
    }
}
