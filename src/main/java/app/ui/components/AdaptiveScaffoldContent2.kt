/*
 * Lays out a scaffold body inside its inner padding as a Row of an optional 80dp navigation rail
 * and a content pane that fills the remaining width. The rail shows only in Rail navigation mode
 * and sits at the Row's start, so it is on the left in left-to-right layouts and on the right
 * otherwise. Each hinge-aware pane is given its left offset from the box edge.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.LocalLayoutDirection
import layout.LayoutSpec
import layout.NavigationLayout

@Composable
fun AdaptiveScaffoldContent2(innerPadding: PaddingValues, layout: LayoutSpec, insets: WindowInsets, items: List<PritaBexNavigationDestination>, selectedRoute: String, onSelect: (PritaBexNavigationDestination) -> Unit, content: @Composable (PaddingValues) -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val isRail = layout.navigationMode == NavigationLayout.Rail
        // Physical left and right padding are used, so the offsets below stay in screen
        // coordinates whatever the layout direction.
        val ld = LocalLayoutDirection.current; val sl = innerPadding.calculateLeftPadding(ld); val sr = innerPadding.calculateRightPadding(ld)
        Row(modifier = Modifier.fillMaxSize().padding(innerPadding).consumeWindowInsets(innerPadding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            val railOnLeft = isRail && ld == LayoutDirection.Ltr
            // In right-to-left layouts the rail's left edge is the box width minus the right
            // padding minus the rail's own width, e.g. 600dp − 16dp − 80dp = 504dp.
            if (isRail) PritaBexHingeAwarePane(hinge = layout.hinge, horizontalPadding = if (ld == LayoutDirection.Ltr) sl else this@BoxWithConstraints.maxWidth - sr - 80.dp, verticalPadding = innerPadding.calculateTopPadding(), modifier = Modifier.width(80.dp).fillMaxHeight()) { NavigationRail(windowInsets = insets) { NavigationRailContent(items, selectedRoute, onSelect)(this) } }
            // In left-to-right layouts the content starts after the rail, so its offset adds 80dp;
            // otherwise it starts at the left padding.
            PritaBexHingeAwarePane(hinge = layout.hinge, horizontalPadding = sl + if (railOnLeft) 80.dp else 0.dp, verticalPadding = innerPadding.calculateTopPadding(), modifier = Modifier.fillMaxHeight().weight(1f)) { PaddedBoxContent(layout, content)() }
        }
    }
}
