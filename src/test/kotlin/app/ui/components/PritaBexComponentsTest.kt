/*
 * Compose UI tests under Robolectric for the adaptive navigation scaffold, the grouped
 * security-code text and the width-capped padded box. The rule chain's outer resource registers
 * ComponentActivity with the shadow package manager before the compose rule runs. Each test sets
 * its content and then checks click callbacks, semantics or measured geometry.
 */
package app.ui.components

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import app.ui.theme.AppTheme
import layout.CloseIcon
import layout.LayoutSpecs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PritaBexComponentsTest {
    /**
     * This field is not a rule itself; it enters the test only through the chain below, so the
     * activity is registered before the compose rule starts.
     */
    private val compose = createComposeRule()

    /** The compose rule's host activity is not in the app manifest: it is registered first. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context: Context = ApplicationProvider.getApplicationContext()
            // addActivityIfNotPresent leaves an existing registration untouched, so running it
            // before every test is harmless.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun scaffoldReportsTheClickedDestinationAndShowsTheGroupedSecurityCode() {
        val selected = mutableListOf<String>()
        compose.setContent {
            AppTheme {
                PritaBexAdaptiveScaffold(
                    layout = LayoutSpecs.createLayoutSpec(CloseIcon.Compact),
                    destinations = listOf(
                        PritaBexNavigationDestination("clipboard", "Clipboard", Icons.Default.Info, "Clipboard"),
                        PritaBexNavigationDestination("files", "Files", Icons.Default.Info, "Files"),
                    ),
                    currentRoute = "clipboard",
                    onDestinationSelected = { selected += it },
                    onOpenSettings = {},
                ) { SecurityCodeText("1234-5678 9012") }
            }
        }
        // Clicking the label "Files" hands the destination's route, "files", to
        // onDestinationSelected.
        compose.onNodeWithText("Files").performClick()
        assertEquals(listOf("files"), selected)
        // The content description reads the code "1234-5678 9012" as "1234 5678 9012", with the
        // hyphen turned into a space.
        compose.onNodeWithContentDescription("1234 5678 9012").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun contentInAWindowWiderThanItsMaxWidthIsCappedAndCentred() {
        val layout = LayoutSpecs.createLayoutSpec(CloseIcon.Compact)
        val max = layout.contentMaxWidthDp.dp
        // PaddedBoxContent returns a composable, which is invoked right away with ().
        compose.setContent { PaddedBoxContent(layout) { Box(Modifier.fillMaxSize().testTag("content")) }() }
        // The box asks to fill the window but is capped at max and centred. If max were 600 dp, it
        // would be 600 dp wide with its left edge at (1000 − 600) / 2 = 200 dp.
        compose.onNodeWithTag("content").assertWidthIsEqualTo(max).assertLeftPositionInRootIsEqualTo((1000.dp - max) / 2)
    }
}
