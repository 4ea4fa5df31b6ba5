/*
 * Shared Compose building blocks for the app's screens: a header, a hero card, pill tabs, a
 * primary button, status chips, a grouped security-code display, a scrollable dialog body, a
 * hinge-aware pane and a scaffold with a top bar and bottom navigation. Most take their colors,
 * corners, spacing and minimum sizes from the theme objects rather than from parameters, so
 * restyling happens in the theme. Selection in the tabs and in the navigation bar is driven by the
 * caller: the components only report a tapped index or route through a callback and show whatever
 * index or route they are given. The only state held here is remembered scroll state and the
 * per-tab focus flag.
 */
package app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selectableGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import app.ui.theme.AppColors2
import app.ui.theme.Corners
import app.ui.theme.Elevation
import app.ui.theme.LocalPritaBexColors
import app.ui.theme.Sizes
import app.ui.theme.Spacing
import layout.LayoutSpec
import layout.HingeOcclusion
import layout.HingeOrientation
import layout.PritaBexPosture

/**
 * Stacks an optional accent-colored eyebrow, the title and an optional secondary-colored subtitle.
 * A null or blank eyebrow or subtitle emits no Text at all, so no empty spacedBy gap is left.
 */
@Composable
fun PritaBexScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    eyebrow: String? = null,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
    ) {
        // isNullOrBlank also smart-casts eyebrow to a non-null String for the Text below.
        if (!eyebrow.isNullOrBlank()) {
            Text(
                text = eyebrow,
                style = MaterialTheme.typography.labelMedium,
                color = LocalPritaBexColors.current.accent,
            )
        }
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge,
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors2.textSecondary,
            )
        }
    }
}

/**
 * Places content on one side of a folding hinge: the start or top side by default, or the end or
 * bottom side when useTrailingPane is true. The padding arguments widen the gap between the
 * content and the hinge edge.
 */
@Composable
fun PritaBexHingeAwarePane(
    hinge: PritaBexPosture,
    modifier: Modifier,
    horizontalPadding: Dp = 0.dp,
    verticalPadding: Dp = 0.dp,
    useTrailingPane: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Without a usable hinge the content is laid out as a single pane.
    if (hinge.hingeOrientation == HingeOrientation.None ||
        hinge.hingeOcclusion == HingeOcclusion.None ||
        hinge.hingeBounds == null
    ) {
        Box(modifier = modifier) {
            content()
        }
        return
    }

    // BoxWithConstraints supplies maxWidth and maxHeight, which the leading-side padding is
    // measured from.
    BoxWithConstraints(modifier = modifier) {
        // The bounds are read again because a smart cast does not carry over from another object's
        // property. If they are null, the box stays empty.
        val hingeBounds = hinge.hingeBounds ?: return@BoxWithConstraints
        // The bounds are treated as pixels on the same axes as maxWidth and maxHeight and are
        // converted with toDp.
        val density = LocalDensity.current
        // Keeps the content on one side of the hinge, leaving the given gap next to it.
        val paneModifier = if (hinge.hingeOrientation == HingeOrientation.Vertical) {
            val hingeStart = with(density) { hingeBounds.left.toFloat().toDp() }
            val hingeEnd = with(density) { hingeBounds.right.toFloat().toDp() }
            if (useTrailingPane) {
                // For example, a hinge whose right edge is at 410dp, with 8dp of padding, gives
                // 418dp of start padding, so the content begins 8dp past the hinge.
                Modifier.padding(start = (hingeEnd + horizontalPadding).coerceAtLeast(0.dp))
            } else {
                // For example, with maxWidth 800dp, the hinge's left edge at 390dp and 8dp of
                // padding, the end padding is 418dp and the content ends at 382dp, 8dp before the
                // hinge. coerceAtLeast matters because Modifier.padding rejects negative values.
                Modifier.padding(end = (maxWidth - hingeStart + horizontalPadding).coerceAtLeast(0.dp))
            }
        } else {
            val hingeTop = with(density) { hingeBounds.top.toFloat().toDp() }
            val hingeBottom = with(density) { hingeBounds.bottom.toFloat().toDp() }
            if (useTrailingPane) {
                Modifier.padding(top = (hingeBottom + verticalPadding).coerceAtLeast(0.dp))
            } else {
                // This mirrors the vertical case on the height axis: the bottom padding is
                // maxHeight minus the hinge top, plus the gap.
                Modifier.padding(bottom = (maxHeight - hingeTop + verticalPadding).coerceAtLeast(0.dp))
            }
        }
        Box(modifier = paneModifier) {
            content()
        }
    }
}

/**
 * The top bar gets only the top and horizontal insets, and the navigation bar gets its own insets.
 * contentWindowInsets lets the Scaffold fold windowInsets into the innerPadding handed to content.
 * The navigation bar shows bottomBarDestinations, which defaults to the full destination list.
 */
@Composable
fun PritaBexAdaptiveScaffold(
    layout: LayoutSpec,
    destinations: List<PritaBexNavigationDestination>,
    bottomBarDestinations: List<PritaBexNavigationDestination> = destinations,
    currentRoute: String?,
    onDestinationSelected: (String) -> Unit,
    onOpenSettings: () -> Unit,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    floatingActionButton: @Composable () -> Unit = {},
    windowInsets: WindowInsets = WindowInsets.safeDrawing,
    navigationWindowInsets: WindowInsets = WindowInsets.navigationBars,
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PritaBexTopBar(
                windowInsets = windowInsets.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                onSettingsClick = onOpenSettings,
            )
        },
        bottomBar = {
            NavigationBar(windowInsets = navigationWindowInsets) {
                // An item is selected only when its route equals currentRoute exactly, so a null
                // route highlights nothing. A tap only reports the route, and the caller must pass
                // the new currentRoute back for the highlight to move.
                bottomBarDestinations.forEach { destination ->
                    NavigationBarItem(
                        selected = destination.route == currentRoute,
                        onClick = { onDestinationSelected(destination.route) },
                        icon = {
                            Icon(
                                imageVector = destination.icon,
                                contentDescription = destination.contentDescription,
                            )
                        },
                        label = { Text(text = destination.label) },
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        floatingActionButton = floatingActionButton,
        containerColor = AppColors2.background,
        contentWindowInsets = windowInsets,
    ) { innerPadding ->
        content(innerPadding)
    }
}

/**
 * imePadding comes before verticalScroll, so the scrolling viewport shrinks above the keyboard. In
 * the reverse order, the padding would sit inside the scrolled content instead.
 */
@Composable
fun DialogScrollBody(
    applyImePadding: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .then(if (applyImePadding) Modifier.imePadding() else Modifier)
            .verticalScroll(rememberScrollState()),
    ) {
        content()
    }
}

/**
 * Strips whitespace, '-' and ':' before grouping. For example, "ab12-cd34 ef" becomes "ab12cd34ef"
 * and is shown as "ab12 cd34 ef"; the last group may hold fewer than four characters.
 */
@Composable
fun SecurityCodeText(
    code: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
) {
    // Separators are removed before the code is split up for display.
    val groups = securityCodeGroups(code.filter { !it.isWhitespace() && it != '-' && it != ':' })
    // clearAndSetSemantics replaces the inner Text's semantics, so accessibility services get the
    // grouped, space-separated string. SelectionContainer keeps the shown code copyable.
    SelectionContainer(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = groups.joinToString(" ")
        },
    ) {
        Text(
            text = groups.joinToString(" "),
            style = style,
        )
    }
}

/** A security code in groups of four for reading aloud and comparing, as ApprovalCrypto.securityCode prints it. */
internal fun securityCodeGroups(code: String): List<String> = code.chunked(4)

/**
 * The divider always takes its space and is hidden only by a transparent color, so toggling
 * visible never shifts the layout.
 */
@Composable
fun PritaBexHeaderScrollEdgeDivider(
    visible: Boolean,
    modifier: Modifier,
) {
    HorizontalDivider(
        modifier = modifier,
        color = if (visible) MaterialTheme.colorScheme.outlineVariant else Color.Transparent,
    )
}

/**
 * Draws a rounded surface with card elevation and a 1dp outline, and insets the content by
 * Spacing.medium.
 */
@Composable
fun PritaBexHeroCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(Corners.card),
        color = AppColors2.surface,
        tonalElevation = Elevation.card,
        border = BorderStroke(1.dp, AppColors2.outline),
    ) {
        Box(modifier = Modifier.padding(Spacing.medium)) {
            content()
        }
    }
}

/**
 * The row scrolls sideways when the labels overflow. selectableGroup with Role.Tab on each pill
 * exposes them as one tab set. A selectedIndex outside the labels selects none. A test tag is
 * applied only where testTags has an entry at that index.
 */
@Composable
fun PritaBexPillTabs(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    testTags: List<String> = emptyList(),
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .semantics { selectableGroup() },
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        labels.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // remember inside the loop ties each focus flag to the tab's position, not to its
            // label.
            var focused by remember { mutableStateOf(false) }
            // onFocusChanged sits before selectable in the chain so that it observes the focus of
            // the focusable node selectable adds.
            Surface(
                modifier = Modifier
                    .heightIn(min = Sizes.minTouchTarget)
                    .then(testTags.getOrNull(index)?.let { Modifier.testTag(it) } ?: Modifier)
                    .onFocusChanged { focused = it.isFocused }
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onSelected(index) },
                    )
                    .semantics { this.selected = selected },
                shape = RoundedCornerShape(Corners.pill),
                color = if (selected) AppColors2.primary else AppColors2.surfaceMuted,
                contentColor = if (selected) AppColors2.onPrimary else AppColors2.onSurfaceMuted,
                // The border only shows while the tab has focus.
                border = BorderStroke(
                    2.dp,
                    if (focused) {
                        // A focused tab that is also selected is filled with primary, so its
                        // border uses onPrimary to stay visible.
                        if (selected) AppColors2.onPrimary else AppColors2.primary
                    } else {
                        Color.Transparent
                    },
                ),
            ) {
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = Spacing.medium, vertical = Spacing.small),
                )
            }
        }
    }
}

@Composable
fun PritaBexPrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // The button is held to at least the minimum touch-target height whatever the modifier says.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = Sizes.minTouchTarget),
        enabled = enabled,
        shape = RoundedCornerShape(Corners.control),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppColors2.primary,
            contentColor = AppColors2.onPrimary,
        ),
    ) {
        if (icon != null) {
            // The icon has no description because the Text beside it already labels the button.
            Icon(imageVector = icon, contentDescription = null)
            Spacer(modifier = Modifier.width(Spacing.small))
        }
        Text(text = text)
    }
}

@Composable
fun PritaBexScreenPreview(layout: LayoutSpec) {
    // This sample shows four destinations that all share the Info icon, with clipboard selected,
    // no-op callbacks and empty content.
    PritaBexAdaptiveScaffold(
        layout = layout,
        destinations = listOf(
            PritaBexNavigationDestination("clipboard", "Clipboard", Icons.Default.Info, "Clipboard"),
            PritaBexNavigationDestination("files", "Files", Icons.Default.Info, "Files"),
            PritaBexNavigationDestination("remote", "Remote", Icons.Default.Info, "Remote"),
            PritaBexNavigationDestination("devices", "Devices", Icons.Default.Info, "Devices"),
        ),
        currentRoute = "clipboard",
        onDestinationSelected = {},
        onOpenSettings = {},
    ) {}
}

/** Look of a status chip; the device and remote-file rows pass it as their switch state. */
enum class PritaBexStatusKind { Success, Connected, Info, Warning, Error }

/**
 * Success and Connected share the same icon and colors. Info falls back to the plain secondary
 * text and muted surface, because it has no extended color pair.
 */
@Composable
fun PritaBexStatus(
    label: String,
    kind: PritaBexStatusKind,
    modifier: Modifier = Modifier,
) {
    val extendedColors = LocalPritaBexColors.current
    // The Triple holds the icon, the foreground color for the icon and text, and the chip
    // background color.
    val (icon, contentColor, containerColor) = when (kind) {
        PritaBexStatusKind.Success,
        PritaBexStatusKind.Connected,
        -> Triple(Icons.Default.CheckCircle, extendedColors.success, extendedColors.successContainer)
        PritaBexStatusKind.Info -> Triple(Icons.Default.Info, AppColors2.textSecondary, AppColors2.surfaceMuted)
        PritaBexStatusKind.Warning -> Triple(Icons.Default.Warning, AppColors2.warning, AppColors2.warningContainer)
        PritaBexStatusKind.Error -> Triple(Icons.Default.Error, AppColors2.error, AppColors2.errorContainer)
    }
    // The background is drawn before the padding, so it fills the whole chip. The label is also
    // set as the row's content description.
    Row(
        modifier = modifier
            .heightIn(min = Sizes.minTouchTarget)
            .background(containerColor, RoundedCornerShape(Corners.control))
            .padding(horizontal = Spacing.medium, vertical = Spacing.small)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own, since the label already carries the status.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = contentColor,
        )
        Text(
            text = label,
            color = contentColor,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
