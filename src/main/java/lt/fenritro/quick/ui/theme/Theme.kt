/*
 * Defines a fixed dark palette and wraps content in a Material 3 theme built from it, so
 * composables inside read these colors and text styles through MaterialTheme.
 */
package lt.fenritro.quick.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * These colors are public, so screens can use them directly as well as through the scheme.
 */
val Bg = Color(0xFF0F1117)
val surface = Color(0xFF161922)
val pink = Color(0xFFEC4899)
val green = Color(0xFF22C55E)
val blue = Color(0xFF60A5FA)
val muted = Color(0xFF9CA3AF)
val amber = Color(0xFFFBBF24)

/**
 * Roles not set here keep darkColorScheme's defaults.
 */
private val colors = darkColorScheme(
    primary = pink, onPrimary = Color.White,
    secondary = green, background = Bg, onBackground = Color.White,
    surface = surface, onSurface = Color.White
)

@Composable
fun ZvalgasTheme(content: @Composable () -> Unit) {
    // Styles not listed keep Material defaults. labelSmall text shows in muted unless the caller
    // passes its own color.
    val typography = Typography(
        titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 22.sp),
        titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
        bodyMedium = TextStyle(fontSize = 13.sp),
        labelSmall = TextStyle(fontSize = 11.sp, color = muted)
    )
    // Typography is rebuilt on each recomposition of this function.
    MaterialTheme(colorScheme = colors, typography = typography, content = content)
}
