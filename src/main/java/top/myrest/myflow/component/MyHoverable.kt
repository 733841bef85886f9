/*
 * Provides a Box that tracks hover through its own interaction source, paints a rounded
 * secondary-colored background while hovered, and passes the hover flag into the content lambda.
 * When a non-blank tooltip is given, the same box is wrapped in a TooltipArea that shows the text
 * on an onSecondary surface.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 悬停时显示底色的区域, content 的参数为是否悬停; tooltip 不为空时悬停显示提示
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MyHoverable(
    tooltip: String? = null,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable BoxScope.(Boolean) -> Unit,
) {
    // remember keeps one source across recompositions; a fresh source on each pass would lose the
    // hover state.
    val source = remember { MutableInteractionSource() }
    // Delegated state, so a change in hover recomposes this function and repaints the background.
    val hovered by source.collectIsHoveredAsState()
    // Kept as a lambda so both branches below emit the identical box.
    val box = @Composable {
        Box(
            modifier.hoverable(source)
                .background(if (hovered) MaterialTheme.colors.secondary else Color.Transparent, RoundedCornerShape(4.dp)),
            contentAlignment = contentAlignment,
        ) { content(hovered) }
    }
    // Whitespace-only tooltip text is treated like null, so no tooltip area is created.
    if (tooltip.isNullOrBlank()) {
        box()
    } else {
        TooltipArea(tooltip = {
            Surface(color = MaterialTheme.colors.onSecondary, shape = RoundedCornerShape(4.dp)) {
                Text(tooltip, Modifier.padding(6.dp), color = MaterialTheme.colors.surface)
            }
        }) { box() }
    }
}
