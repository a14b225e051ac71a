/*
 * Builds the app's Material 3 theme from two stored settings. The dark-mode setting decides light
 * or dark, and it follows the system only when set to SYSTEM. The theme setting then picks between
 * the device's dynamic scheme and the fixed Dragon schemes defined here. Both paths share the same
 * heavier typography. LogoStyle is exported separately for logo text.
 */
package com.calrelix.dragonburst.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrelix.dragonburst.data.DarkMode
import com.calrelix.dragonburst.data.ThemeMode

/**
 * Fixed light scheme with Royal as primary and OrangeDeep as tertiary; any role not listed, such
 * as surfaceContainerHighest, keeps the lightColorScheme default.
 */
private val DragonLight: ColorScheme = lightColorScheme(
    primary = DfColors.Royal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEADCFF),
    onPrimaryContainer = Color(0xFF26104A),
    secondary = Color(0xFF8A6100),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFFFE9A8),
    onSecondaryContainer = Color(0xFF2B1D00),
    tertiary = DfColors.OrangeDeep,
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDCC2),
    onTertiaryContainer = Color(0xFF331200),
    background = Color(0xFFF7F2FA),
    onBackground = Color(0xFF1E1527),
    surface = Color(0xFFF7F2FA),
    onSurface = Color(0xFF1E1527),
    surfaceVariant = Color(0xFFE8DEF0),
    onSurfaceVariant = Color(0xFF4C4057),
    error = Color(0xFFC0281E),
    outline = Color(0xFF7D6F88),
    outlineVariant = Color(0xFFCFC2D9),
    surfaceContainer = Color(0xFFEFE6F5),
    surfaceContainerHigh = Color(0xFFE7DCEF),
)

/**
 * Fixed dark scheme built on the palette: Gold primary on Night background and surface, Royal
 * primary containers and Ember tertiary; roles not listed keep the darkColorScheme defaults.
 */
private val DragonDark: ColorScheme = darkColorScheme(
    primary = DfColors.Gold,
    onPrimary = DfColors.Panel,
    primaryContainer = DfColors.Royal,
    onPrimaryContainer = Color(0xFFF4ECFF),
    secondary = DfColors.Lavender,
    onSecondary = Color(0xFF1E0B36),
    secondaryContainer = Color(0xFF3D2160),
    onSecondaryContainer = Color(0xFFEADCFF),
    tertiary = DfColors.Ember,
    onTertiary = Color(0xFF3A1500),
    tertiaryContainer = Color(0xFF7A3000),
    onTertiaryContainer = Color(0xFFFFDCC2),
    background = DfColors.Night,
    onBackground = Color(0xFFF2EAF7),
    surface = DfColors.Night,
    onSurface = Color(0xFFF2EAF7),
    surfaceVariant = Color(0xFF33204A),
    onSurfaceVariant = Color(0xFFD3C5E0),
    error = DfColors.Error,
    outline = Color(0xFFA493B4),
    outlineVariant = Color(0xFF4A3462),
    surfaceContainer = Color(0xFF211035),
    surfaceContainerHigh = Color(0xFF2C1844),
    surfaceContainerHighest = Color(0xFF372052),
)

// Default Material typography with heavier headline/title/label weights.
private val DfTypography: Typography = Typography().let { base ->
    base.copy(
        headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Black),
        headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.ExtraBold),
        titleLarge = base.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
        titleMedium = base.titleMedium.copy(fontWeight = FontWeight.Bold),
        labelLarge = base.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp),
    )
}

/**
 * Color.Unspecified leaves the colour to the calling Text or the surrounding content colour
 * instead of fixing it here.
 */
val LogoStyle = TextStyle(           // logo text: black-weight italic
    color = Color.Unspecified, fontSize = 30.sp,
    fontWeight = FontWeight.Black, fontStyle = FontStyle.Italic, letterSpacing = 1.5.sp,
)

@Composable
fun DragonBurstTheme(themeMode: ThemeMode, darkMode: DarkMode, content: @Composable () -> Unit) {
    // Only SYSTEM consults the device's night mode; LIGHT and DARK force the choice regardless of
    // it.
    val dark = when (darkMode) { DarkMode.SYSTEM -> isSystemInDarkTheme(); DarkMode.LIGHT -> false; DarkMode.DARK -> true }
    // The dynamic schemes need the context because they take their colours from the device.
    val ctx = LocalContext.current
    val scheme = when {
        // Dynamic colour exists only on Android 12 (API 31, S) and later, so on older devices
        // MATERIAL_YOU falls through to the fixed schemes; for example, MATERIAL_YOU with DARK on
        // API 30 yields DragonDark.
        themeMode == ThemeMode.MATERIAL_YOU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)
        dark -> DragonDark
        else -> DragonLight
    }
    // Every branch shares DfTypography, so only the colours differ between modes.
    MaterialTheme(colorScheme = scheme, typography = DfTypography, content = content)
}
