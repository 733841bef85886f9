/*
 * Turns operations on the action window into keyword handlers. Each subclass gives an id, a
 * localized label and an action. The base class returns one result whose single callback runs that
 * action, without hiding the window or showing a notice.
 */
package top.myrest.myflow.action

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionKeywordUnpinEvent
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.ShouldOpenFileChooserDialogEvent

/**
 * 操作窗口自身的动作 (由快捷键触发): 唯一的结果执行时对窗口做 action
 */
abstract class WindowActionHandler(private val actionId: String, private val action: () -> Unit) : ActionKeywordHandler {
    abstract val label: String

    /**
     * The id serves as both actionId and result value.
     */
    override fun queryAction(param: ActionParam): List<ActionResult> = listOf(
        ActionResult(
            actionId = actionId,
            title = listOf(label.plain),
            result = actionId,
            callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.NOTHING, showNotify = false) { action() },
        )
    )
}

/** 显示 (光标在文本框中) 或隐藏操作窗口 */
class ToggleActionWindowVisibleActionHandler : WindowActionHandler("window.toggle", {
    /**
     * The visible setter also moves focus back to the text field when showing.
     */
    Composes.actionWindowProvider?.apply { visible = !visible }
}) {
    // The label is read from the bundle on each access, so the current language bundle is used.
    override val label get() = AppInfo.currLanguageBundle.shared.toggleWindow
}

/** 固定或取消固定操作窗口 */
class ToggleActionWindowPinStateActionHandler : WindowActionHandler("window.pin", {
    Composes.actionWindowProvider?.apply { pinned = !pinned }
}) {
    override val label get() = AppInfo.currLanguageBundle.shared.togglePin
}

/** 打开文件选择框, 选中的路径放入操作文本 */
class OpenFileChooserActionHandler : WindowActionHandler("window.chooser", {
    /**
     * The provider's listener for this event opens the chooser and puts the first chosen path into
     * the text.
     */
    Composes.actionWindowProvider?.let { EventBus.emit(ShouldOpenFileChooserDialogEvent(it.pin)) }
}) {
    override val label get() = AppInfo.currLanguageBundle.shared.openFileChooser
}

/** 退出聚焦模式并清空操作文本 */
class UnpinKeywordActionHandler : WindowActionHandler("window.unpin", {
    /**
     * The order is: emit the unpin event, drop the focused data, then clear the text with focus.
     * Clearing the text queries again, now unfocused.
     */
    Composes.actionWindowProvider?.let {
        EventBus.emit(ActionKeywordUnpinEvent(it.pin))
        Actions.closeFocusedData(it.pin.pinId)
        it.setAction(it.pin, "", true)
    }
}) {
    override val label get() = AppInfo.currLanguageBundle.shared.unpin
}
