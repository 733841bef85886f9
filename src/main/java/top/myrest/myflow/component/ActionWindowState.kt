/*
 * Holds one pin's action window state as Compose snapshot state, so composables reading a field
 * recompose when it changes; Composes.getState hands out one instance per pinId.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.enumeration.NotifyState

/**
 * 一个 pin 的窗口状态: 操作文本, 结果, 选中项, 提示和通知
 */
class ActionWindowState {
    var action by mutableStateOf("")
    var results by mutableStateOf(emptyList<ActionResult>())
    var selectedIdx by mutableStateOf(0)
    var placeholder by mutableStateOf("")
    var focused by mutableStateOf(false)
    /**
     * Null until a notification is set; showNotify replaces any earlier pair, so only the latest
     * message is kept.
     */
    var notify by mutableStateOf<Pair<NotifyState, String>?>(null)

    fun showNotify(state: NotifyState, message: String = "") {
        notify = state to message
    }
}
