/*
 * Holds the app's light colour palette and fixed dimension constants, and applies the palette as a
 * Material 3 light colour scheme. Palette is the source most colours copy: AppColors2, the
 * AppColors default behind LocalAppColors, LocalPritaBexColors' accent and AppTheme's scheme all
 * read its values, adding a few literal colours of their own. Spacing, Corners and the other
 * dimension objects are plain constants read directly by name.
 */
package app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The light palette every other colour of the theme is taken from. */
object Palette {
    val Background = Color(0xFFF6F7F9)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceVariant = Color(0xFFE8EBF0)
    val Outline = Color(0xFFC3C8D1)
    val TextPrimary = Color(0xFF1A1D23)
    val TextSecondary = Color(0xFF596170)
    val Accent = Color(0xFF1F5FD1)
}

/**
 * Same value as Palette.TextSecondary, readable without the Palette qualifier.
 */
val TextSecondary = Palette.TextSecondary

/** Fixed colours of the design components; selected controls sit on [primary], others on [surfaceMuted]. */
object AppColors2 {
    val background = Palette.Background
    val surface = Palette.Surface
    val outline = Palette.Outline
    val divider = Color(0xFFDDE1E7)
    val titleColor = Palette.TextPrimary
    val textSecondary = Palette.TextSecondary
    val accountIconTint = Palette.Accent
    val primary = Palette.Accent
    val onPrimary = Color.White
    val surfaceMuted = Palette.SurfaceVariant
    val onSurfaceMuted = Palette.TextPrimary
    val warning = Color(0xFF8A5100)
    val warningContainer = Color(0xFFFFEFD2)
    val error = Color(0xFFB3261E)
    val errorContainer = Color(0xFFFCE4E2)
}

/**
 * Colours handed through LocalAppColors; only the seven constructor values vary, while divider
 * always comes from AppColors2 and muted always equals textSecondary.
 */
class AppColors(
    val background: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val outline: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
) {
    val divider get() = AppColors2.divider
    val muted get() = textSecondary

    companion object {
        /** The muted colour of the colours in effect. */
        val muted: Color @Composable get() = LocalAppColors.current.muted
    }
}

/**
 * The default mirrors Palette field for field, in constructor order; as a static local, providing
 * a different AppColors recomposes everything beneath the provider rather than only the readers.
 */
val LocalAppColors = staticCompositionLocalOf {
    AppColors(Palette.Background, Palette.Surface, Palette.SurfaceVariant, Palette.Outline, Palette.TextPrimary, Palette.TextSecondary, Palette.Accent)
}

class PritaBexColors(val accent: Color, val success: Color, val successContainer: Color)

/**
 * The default reuses Palette.Accent; the success colours exist only here, not in Palette,
 * AppColors2 or the Material scheme.
 */
val LocalPritaBexColors = staticCompositionLocalOf { PritaBexColors(Palette.Accent, Color(0xFF1D7A3A), Color(0xFFDFF3E5)) }

/**
 * Several names share one value (contentPadding, horizontal and screenHorizontal are all 16.dp),
 * but each is its own constant, so changing one leaves the others as they are.
 */
object Spacing {
    val extraSmall = 4.dp
    val small = 8.dp
    val medium = 16.dp
    val extraLarge = 32.dp
    val gap = 8.dp
    val itemGap = 8.dp
    val itemSpacing = 12.dp
    val contentPadding = 16.dp
    val horizontal = 16.dp
    val vertical = 12.dp
    val horizontalPadding = 16.dp
    val screenHorizontal = 16.dp
    val screenVertical = 12.dp
}

object AppSpacing {
    val listPadding = 16.dp
}

object Dimens {
    val headerHorizontal = 16.dp
    val headerVertical = 12.dp
}

/** The value of the dimensions composition local; screens read [Dimens]. */
val AppDimens = Dimens

object Corners {
    val card = 16.dp
    val pill = 24.dp
    val control = 12.dp
}

object Radius {
    val item = 12.dp
}

object Elevation {
    val card = 1.dp
}

object Sizes {
    val minTouchTarget = 48.dp
}

/**
 * Used for both primaryContainer and secondaryContainer below, so the two container roles look the
 * same.
 */
private val AccentContainer = Color(0xFFDCE6FB)
private val OnAccentContainer = Color(0xFF0C2A63)

/**
 * Material theme on the light palette; the app's composition locals keep their defaults. The
 * content may return a value, as the share screen's remembered composable lambda does.
 */
@Composable
fun AppTheme(content: @Composable () -> Any?) {
    // The wrapping lambda drops the content's return value, since MaterialTheme takes a Unit
    // composable; many scheme roles reuse Palette or AppColors2 values, so editing Palette also
    // changes primary, background, surface and outline here.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Palette.Accent,
            onPrimary = Color.White,
            primaryContainer = AccentContainer,
            onPrimaryContainer = OnAccentContainer,
            secondaryContainer = AccentContainer,
            onSecondaryContainer = OnAccentContainer,
            background = Palette.Background,
            onBackground = Palette.TextPrimary,
            surface = Palette.Surface,
            onSurface = Palette.TextPrimary,
            surfaceVariant = Palette.SurfaceVariant,
            onSurfaceVariant = Palette.TextSecondary,
            surfaceContainerLowest = Palette.Surface,
            surfaceContainerLow = Color(0xFFF2F4F7),
            surfaceContainer = Color(0xFFEDF0F4),
            surfaceContainerHigh = Palette.SurfaceVariant,
            surfaceContainerHighest = Color(0xFFE1E5EB),
            outline = Palette.Outline,
            outlineVariant = AppColors2.divider,
            error = AppColors2.error,
            errorContainer = AppColors2.errorContainer,
        ),
        content = { content() },
    )
}
