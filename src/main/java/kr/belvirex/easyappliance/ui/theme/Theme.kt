/*
 * Defines the app's Material 3 theme: a light and a dark color scheme built around one brand blue,
 * plus ElderlyTypography for text. EasyApplianceTheme chooses a scheme and wraps its content in
 * MaterialTheme. Only composables inside that content get these colors and styles.
 */
package kr.belvirex.easyappliance.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── 브랜드 메인 컬러 (#1565C0, 다크 모드에서는 밝은 톤) ──
private val BrandPrimary     = Color(0xFF1565C0)
private val BrandPrimaryDark = Color(0xFF90CAF9)

/**
 * Roles not listed here keep lightColorScheme's defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary                = BrandPrimary,
    onPrimary              = Color.White,
    primaryContainer       = Color(0xFFD6E4FF),
    onPrimaryContainer     = Color(0xFF001A41),
    secondary              = Color(0xFF2E7D32),
    onSecondary            = Color.White,
    background             = Color(0xFFFDFDFD),
    onBackground           = Color(0xFF1A1A1A),
    surface                = Color(0xFFFFFFFF),
    onSurface              = Color(0xFF1A1A1A),
    surfaceVariant         = Color(0xFFEEF2F7),
    onSurfaceVariant       = Color(0xFF33383E),
    error                  = Color(0xFFC62828),
    onError                = Color.White,
)

/**
 * Only the primary, background and surface roles are overridden here, so secondary and error fall
 * back to darkColorScheme defaults rather than mirroring the light values.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary                = BrandPrimaryDark,
    onPrimary              = Color(0xFF00305F),
    background             = Color(0xFF121212),
    onBackground           = Color(0xFFF2F2F2),
    surface                = Color(0xFF1E1E1E),
    onSurface              = Color(0xFFF2F2F2),
)

@Composable
fun EasyApplianceTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only colorScheme switches with darkTheme, which defaults to the system setting; typography
    // is the same in both modes.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography  = ElderlyTypography,
        content     = content
    )
}
