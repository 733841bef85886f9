/*
 * Defines the contracts behind keywords. The base handler queries results. One variant forwards
 * queries to queryArgAction and declares the arguments it accepts. Another variant moves the pin
 * into focus mode once its result runs. Plugin registrations pair a handler with its plugin id.
 */
package top.myrest.myflow.action

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType

/**
 * 关键词的处理器: 以操作参数查询结果
 */
interface ActionKeywordHandler {
    fun queryAction(param: ActionParam): List<ActionResult>
}

/**
 * 使用参数的处理器
 */
abstract class ActionRequireArgHandler : ActionKeywordHandler {
    /** 参数要求模式和接受的参数类型 */
    abstract val argRequireMode: Pair<ActionArgMode, List<ActionArgType>>

    abstract fun queryArgAction(param: ActionParam): List<ActionResult>

    override fun queryAction(param: ActionParam): List<ActionResult> = queryArgAction(param)
}

/**
 * 执行其结果后进入聚焦模式的处理器, 聚焦期间操作文本交给 [enterFocusMode] 返回的会话
 */
abstract class ActionFocusedKeywordHandler : ActionKeywordHandler {
    abstract fun enterFocusMode(pin: ActionKeywordPin): ActionFocusedSession
}

/**
 * 插件注册的处理器, 以 handler 判断相等
 */
class PluginActionKeywordHandler(val pluginId: String, val handler: ActionKeywordHandler) {
    /**
     * The plugin id is ignored here, so one handler registered under two ids counts as the same
     * entry.
     */
    override fun equals(other: Any?) = other is PluginActionKeywordHandler && handler == other.handler

    override fun hashCode() = handler.hashCode()
}
