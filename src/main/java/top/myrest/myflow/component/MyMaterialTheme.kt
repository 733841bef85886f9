/*
 * Defines the app's single light color palette and a MyMaterialTheme wrapper that installs it, so
 * composables inside read these colors through MaterialTheme.colors. Colors not listed here, such
 * as secondaryVariant and onSurface, keep the lightColors defaults.
 */
package top.myrest.myflow.component

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 浅色主题: 文本用 onPrimary, 图标用 onSecondary, 选中和悬停用 secondary
 */
val myColors = lightColors(
    primary = Color(0xFF1565C0),
    primaryVariant = Color(0xFFB0BEC5),
    secondary = Color(0xFFDCE8F5),
    background = Color(0xFFF7F9FB),
    surface = Color(0xFFFFFFFF),
    onPrimary = Color(0xFF1B1F23),
    onSecondary = Color(0xFF37474F),
    onBackground = Color(0xFF1B1F23),
    error = Color(0xFFC62828),
)

@Composable
fun MyMaterialTheme(content: @Composable () -> Unit) {
    // Typography and shapes are left at the MaterialTheme defaults.
    MaterialTheme(colors = myColors, content = content)
}
