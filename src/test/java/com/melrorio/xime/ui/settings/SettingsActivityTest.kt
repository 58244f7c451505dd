/*
 * Starts SettingsActivity through Robolectric with a route extra and checks its Compose screens
 * through an empty compose rule. The rule attaches to whatever activity is running. The tests
 * cover the start route, going back to home, the version text in the about page, and a theme pick
 * reaching the keyboard palette.
 */
package com.melrorio.xime.ui.settings

import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.melrorio.xime.R
import com.melrorio.xime.i18n.tr
import com.melrorio.xime.ui.theme.keyboardPalette
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Builds the activity with EXTRA_ROUTE set to route. setup() drives it to resumed, so its
     * content exists before the first lookup.
     */
    private fun open(route: String) = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(ApplicationProvider.getApplicationContext(), SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_ROUTE, route),
    ).setup()

    @Test
    fun intentRouteOpensItsPageAndBackLandsOnTheHome() {
        open("plugins")
        rule.onNodeWithText(tr(R.string.s_chajianguanli)).assertExists()
        rule.onNodeWithContentDescription(tr(R.string.s_fanhui)).performClick()
        // Going back from the plugins page lands on the settings home title.
        rule.onNodeWithText(tr(R.string.settings_title)).assertExists()
    }

    @Test
    fun aboutShowsTheManifestsVersion() {
        open("main")
        rule.onNodeWithText(tr(R.string.s_guanyuxima)).performScrollTo().performClick()
        // The version text is s_banben formatted with "1.0" and 1.
        rule.onNodeWithText(tr(R.string.s_banben, "1.0", 1)).assertExists()
    }

    @Test
    fun themePickRecoloursTheKeyboard() {
        // get() returns the activity itself, used below as the palette's context.
        val ctx = open("main").get()
        rule.onNodeWithText(tr(R.string.s_zhutiyudingzhi)).performScrollTo().performClick()
        rule.onNodeWithText("night").performClick()
        rule.waitForIdle()
        // After picking night, the palette read with false as the second argument has the
        // background 0xFF202124.
        assertEquals(Color(0xFF202124), keyboardPalette(ctx, false).keyboardBackgroundColor)
        // The s_dongtaipeise text must show exactly once after the pick.
        assertEquals(1, rule.onAllNodesWithText(tr(R.string.s_dongtaipeise)).fetchSemanticsNodes().size)
    }
}
