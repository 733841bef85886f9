/*
 * Defines an action window toolbar button: subclasses supply an icon size, composable content that
 * receives a pin and the button itself, and a click handler. The content can wrap itself in
 * hoverable, which draws the hover background through MyHoverable and calls onClick on pointer
 * release.
 */
package top.myrest.myflow.component

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 操作窗口工具栏上的一个按钮 (配置 enabledMainToolbar 中的类)
 */
abstract class ActionToolbar {
    open val iconSize: Dp = 20.dp

    abstract val content: @Composable (ActionKeywordPin, ActionToolbar) -> Unit

    /** 点击按钮时执行 */
    abstract fun onClick()

    /**
     * 悬停显示底色, 点击其中任意位置 (包括已处理点击的子元素) 执行 [onClick]
     */
    @Composable
    fun hoverable(content: @Composable () -> Unit) {
        MyHoverable(modifier = Modifier.pointerInput(this) {
            awaitPointerEventScope {
                while (true) {
                    // Listening in the Initial pass sees each event before children can consume
                    // it, so a release anywhere in the area runs onClick. The loop ends only when
                    // the pointerInput coroutine is cancelled, which happens when the key (this
                    // button) changes or the node leaves composition.
                    if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Release) onClick()
                }
            }
        }.padding(4.dp)) { content() }
    }
}

/**
 * 某个关键词聚焦时显示的工具栏按钮
 */
abstract class ActionKeywordToolbar : ActionToolbar()
