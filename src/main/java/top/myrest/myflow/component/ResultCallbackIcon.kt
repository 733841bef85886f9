/*
 * Draws a callback's icon with the given modifier and tint, falling back to the outlined PlayArrow
 * icon when the callback has none; the null content description leaves it unlabeled.
 */
package top.myrest.myflow.component

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 回调的图标, 回调没有图标时为执行图标
 */
@Composable
fun ResultCallbackIcon(icon: ImageVector?, modifier: Modifier, tint: Color) {
    Icon(icon ?: Icons.Outlined.PlayArrow, null, modifier, tint)
}
