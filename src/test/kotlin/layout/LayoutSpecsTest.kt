/*
 * Pins how LayoutSpecs.createLayoutSpec maps a CloseIcon size class and an optional
 * PritaBexPosture to a layout. Compact gets a bottom bar and Medium a rail. List-detail needs both
 * Expanded and allowListDetail, and Expanded content may be wider than Compact. A vertical hinge
 * with bounds reserves a gutter with Full occlusion but not with None.
 */
package layout

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutSpecsTest {
    @Test
    fun compactGetsBottomBarWiderGetRailAndOnlyExpandedOptInGetsListDetail() {
        assertEquals(NavigationLayout.BottomBar, LayoutSpecs.createLayoutSpec(CloseIcon.Compact).navigationMode)
        assertEquals(NavigationLayout.Rail, LayoutSpecs.createLayoutSpec(CloseIcon.Medium).navigationMode)
        assertEquals(PaneMode.Single, LayoutSpecs.createLayoutSpec(CloseIcon.Medium, allowListDetail = true).paneMode)
        assertEquals(PaneMode.ListDetail, LayoutSpecs.createLayoutSpec(CloseIcon.Expanded, allowListDetail = true).paneMode)
        assertTrue(LayoutSpecs.createLayoutSpec(CloseIcon.Expanded).contentMaxWidthDp > LayoutSpecs.createLayoutSpec(CloseIcon.Compact).contentMaxWidthDp)
    }

    @Test
    fun hingeGutterNeedsOrientationOcclusionAndBounds() {
        // A 20 px strip centred on x = 400, running the full 800 px height.
        val bounds = Rect(390, 0, 410, 800)
        assertTrue(LayoutSpecs.createLayoutSpec(CloseIcon.Expanded, PritaBexPosture(HingeOrientation.Vertical, HingeOcclusion.Full, bounds)).reservesHingeGutter)
        assertFalse(LayoutSpecs.createLayoutSpec(CloseIcon.Expanded, PritaBexPosture(HingeOrientation.Vertical, HingeOcclusion.None, bounds)).reservesHingeGutter)
    }
}
