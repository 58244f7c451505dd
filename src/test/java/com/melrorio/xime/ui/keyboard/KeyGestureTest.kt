/*
 * Tests the touch handling of individual key composables. It checks swipe thresholds and sideways
 * slides, taps in landscape, long-press alternatives and their cancellation, empty alternative
 * lists, the space key picking up a replaced callback, and the space cell's hold, swipe and tap.
 * `events` records each callback in order, and `shown` keeps the last SwipeState reported.
 */
package com.melrorio.xime.ui.keyboard

import android.Manifest
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.xime.settings.KeysConfigHelper
import com.melrorio.xime.viewmodel.ShiftMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class KeyGestureTest {
    @get:Rule
    val rule = createComposeRule()
    private val events = mutableListOf<String>()
    /**
     * Replaced on every `onSwipeStateChange`, so it reflects the key's latest state.
     */
    private var shown = SwipeState()

    /**
     * A "q" key whose swipe value is "1". Swipes record "up:<value>" and long-press picks record
     * "pick:<item>".
     */
    private fun letterKey(longPress: List<String>? = null) = rule.setContent {
        SwipeableKeyButton(
            text = "q", onClick = { events += "tap" }, backgroundColor = Color.White, textColor = Color.Black,
            modifier = Modifier.width(60.dp), swipeText = "1", onSwipe = { events += "up:$it" },
            longPressItems = longPress, onLongPressSelect = { events += "pick:$it" }, onSwipeStateChange = { s, _ -> shown = s },
        )
    }

    /**
     * Moves in four equal steps before lifting. For (0, -70dp), each step is -17.5dp.
     */
    private fun drag(label: String, dx: Dp, dy: Dp) = rule.onNodeWithText(label, useUnmergedTree = true).performTouchInput {
        down(center)
        repeat(4) { moveBy(Offset(dx.toPx() / 4, dy.toPx() / 4)) }
        up()
    }

    /**
     * The main clock is the test's clock, so 500 ms passes at once and the long press fires while
     * the finger is still down.
     */
    private fun hold(label: String) {
        rule.onNodeWithText(label, useUnmergedTree = true).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText(label, useUnmergedTree = true).performTouchInput { up() }
    }

    @Test
    fun aSwipeTakesEffectPastItsThresholdAndASidewaysSlideIsNoTap() {
        letterKey()
        // 20dp up stays a tap, 70dp up is a swipe, and 30dp sideways gives no event at all.
        drag("q", 0.dp, (-20).dp)
        assertEquals(listOf("tap"), events)
        drag("q", 0.dp, (-70).dp)
        assertEquals(listOf("tap", "up:1"), events)
        drag("q", 30.dp, 0.dp)
        assertEquals(listOf("tap", "up:1"), events)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeATapAndASwipeUpWorkTheSame() {
        // Confirms the "land" qualifier took effect before the same checks are repeated.
        assertTrue(RuntimeEnvironment.getApplication().resources.configuration.run { screenWidthDp > screenHeightDp })
        letterKey()
        rule.onNodeWithText("q", useUnmergedTree = true).performTouchInput { down(center); up() }
        drag("q", 0.dp, (-70).dp)
        assertEquals(listOf("tap", "up:1"), events)
    }

    @Test
    @Config(qualifiers = "land")
    fun aHeldKeyWithAnEmptyAlternativesListActsAsOneWithNone() {
        rule.setContent {
            Row {
                SwipeableKeyButton(
                    text = "q", onClick = { events += "tap" }, backgroundColor = Color.White, textColor = Color.Black,
                    modifier = Modifier.width(60.dp), longPressItems = emptyList(),
                )
                IconKeyButton(
                    rememberVectorPainter(Icons.Default.Mic), { events += "icon" }, Color.White, Color.Black,
                    Modifier.width(60.dp), contentDescription = "mic", longPressItems = emptyList(),
                )
            }
        }
        // With empty alternatives the held "q" still taps on release. The mic held and moved 1px
        // before release adds no "icon" event.
        hold("q")
        rule.onNodeWithContentDescription("mic").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithContentDescription("mic").performTouchInput { moveBy(Offset(1f, 0f)); up() }
        assertEquals(listOf("tap"), events)
    }

    @Test
    fun theSpaceKeyCallsTheCallbackItWasLastGiven() {
        var onClick by mutableStateOf({ events += "old" })
        rule.setContent { SpaceKeyButton(onClick, Color.White, Color.Black, "schema", Modifier.width(200.dp)) }
        rule.onNodeWithText("schema", useUnmergedTree = true).performTouchInput { down(center); up() }
        // The composable is given the new lambda through state. The second tap must call it, not
        // the one captured first.
        onClick = { events += "space" }
        rule.onNodeWithText("schema", useUnmergedTree = true).performTouchInput { down(center); up() }
        assertEquals(listOf("old", "space"), events)
    }

    @Test
    fun aLongPressOffersTheAlternativesUnlessTheFingerMovedFirst() {
        letterKey(listOf("1", "Q"))
        rule.onNodeWithText("q", useUnmergedTree = true).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(500)
        // `takeIf` turns the items into null unless the popup is showing, so both conditions are
        // checked at once.
        assertEquals(listOf("1", "Q"), shown.longPressItems.takeIf { shown.isLongPressShowing })
        // Sliding 30dp right selects the second alternative, "Q". Lifting closes the popup.
        rule.onNodeWithText("q", useUnmergedTree = true).performTouchInput { moveBy(Offset(30.dp.toPx(), 0f)); up() }
        assertEquals(listOf("pick:Q"), events)
        assertTrue(!shown.isLongPressShowing)

        // Moving 10dp before the long press fires cancels it: the key is tapped when it lifts.
        rule.onNodeWithText("q", useUnmergedTree = true).performTouchInput { down(center); moveBy(Offset(10.dp.toPx(), 0f)) }
        rule.mainClock.advanceTimeBy(500)
        assertTrue(!shown.isLongPressShowing)
        rule.onNodeWithText("q", useUnmergedTree = true).performTouchInput { up() }
        assertEquals(listOf("pick:Q", "tap"), events)
    }

    @Test
    fun holdingSpaceAsksForTheMicrophoneBeforeVoiceModeAndSwipesRunTheirAction() {
        val app = RuntimeEnvironment.getApplication()
        // The key configuration is loaded before the space cell is composed.
        KeysConfigHelper.load(app)
        val env = QwertyRowEnv(
            "qwerty", false, ShiftMode.OFF, Color.White, Color.Black, Color.Gray, Color.Black, false, 0.dp, 0.dp,
            onKeyPress = { events += it }, onGestureAction = { events += "${it.type}:${it.value}" },
            onVoiceModeChange = { events += "voice:$it" }, schemaName = "schema",
        )
        rule.setContent { FunctionKeyCell("space", env, Modifier.width(200.dp)) }
        // Without the microphone permission, the hold opens the app-details settings and records
        // no voice event.
        hold("schema")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With the permission granted: holding gives "voice:true", a 50dp swipe up runs
        // "switch_route:symbol", and a tap sends "space".
        hold("schema")
        drag("schema", 0.dp, (-50).dp)
        rule.onNodeWithText("schema", useUnmergedTree = true).performTouchInput { down(center); up() }
        assertEquals(listOf("voice:true", "switch_route:symbol", "space"), events)
    }
}
