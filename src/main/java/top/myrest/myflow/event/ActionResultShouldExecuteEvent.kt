/*
 * Aspect event asking for an action result to run, optionally from a pin, with flags that skip
 * notification or window behavior or delay frequent runs.
 */
package top.myrest.myflow.event

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

class ActionResultShouldExecuteEvent(
    /**
     * 触发操作的pin
     */
    val pin: ActionKeywordPin?,

    /**
     * 执行的操作内容
     */
    val result: ActionResult,

    /**
     * 回调索引，默认为0
     */
    val callbackIdx: Int = 0,

    /**
     * 忽略通知
     */
    val ignoreNotify: Boolean = false,

    /**
     * 忽略窗口行为
     */
    val ignoreWindowBehavior: Boolean = false,

    /**
     * 高频执行时延迟执行
     */
    val delayRunIfFrequently: Boolean = false

) : AspectAppEvent()
