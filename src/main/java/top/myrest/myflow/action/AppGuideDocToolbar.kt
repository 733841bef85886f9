/*
 * A main-toolbar button that opens the guide document URL. On click it builds a one-callback
 * result and emits it for the action window provider to execute.
 */
package top.myrest.myflow.action

import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.EventBus

/**
 * 主工具栏上的帮助按钮, 点击打开使用指南
 */
class AppGuideDocToolbar : ActionToolbar() {
    override val content = AppGuideDocIcon.content

    /**
     * The callback opens the URL, leaves the window as it is and shows no notice. A null provider
     * pin makes the executor use its own pin.
     */
    override fun onClick() {
        val result = ActionResult(
            callbacks = singleCallback(result = AppInfo.guideDocUrl, actionMethod = ActionMethod.OPEN_URL, actionWindowBehavior = ActionWindowBehavior.NOTHING, showNotify = false)
        )
        EventBus.emit(ActionResultShouldExecuteEvent(Composes.actionWindowProvider?.pin, result))
    }
}
