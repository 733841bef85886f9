/*
 * Keeps a process-wide registry of keyword handlers and of focus-mode sessions, held in concurrent
 * maps that all callers share. register checks the keyword, skips handler classes listed in the
 * runtime's disabled set, and files the handler under the lowercased keyword, so getHandlers
 * matches keywords without regard to case. setFocusedData lets a handler enter focus mode and
 * stores its session under the pin id. closeFocusedData and closeFocusedSession remove such
 * entries, restore placeholder counts and exit focus mode.
 */
package top.myrest.myflow.action

import io.ktor.util.collections.ConcurrentSet
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.util.getJavaClassName

object Actions {
    private val log = LoggerFactory.getLogger(Actions::class.java)

    // 同一个关键字可以有多个插件注册
    val actionHandlers = ConcurrentHashMap<String, MutableSet<PluginActionKeywordHandler>>()

    // 进入聚焦模式的Action执行会话缓存，key: ActionKeywordPin.pinId
    private val actionFocusedSessions = ConcurrentHashMap<String, ActionFocusedData>()

    /**
     * Holds keywords in the case given to register, unlike the lowercased keys of actionHandlers.
     */
    val specialKeywords: MutableSet<String> = ConcurrentSet()

    fun getFocusedData(pinId: String?): ActionFocusedData? {
        if (pinId.isNullOrBlank()) return null
        return actionFocusedSessions[pinId]
    }

    fun closeFocusedData(pinId: String?) {
        val data = actionFocusedSessions.remove(pinId ?: "")
        // Counts are restored even when no session was stored for the pin.
        ActionPlaceholderUpdater.restoreCounts()
        data?.session?.exitFocusMode()
    }

    fun closeFocusedSession(
        handlerName: String
    ) {
        // filter copies the matching entries first, so closeFocusedData can remove from the map
        // while the loop runs.
        actionFocusedSessions.values.filter { it.handlerName == handlerName }.forEach {
            closeFocusedData(it.session.pin.pinId)
        }
    }

    fun setFocusedData(pin: ActionKeywordPin, pluginId: String, keyword: String, handler: ActionFocusedKeywordHandler) {
        val data = ActionFocusedData(
            pluginId = pluginId,
            keyword = keyword,
            handlerName = handler.getJavaClassName(),
            session = handler.enterFocusMode(pin)
        )
        actionFocusedSessions[pin.pinId] = data
        Composes.actionWindowProvider?.setAction(pin, "", focus = true)
    }

    fun register(
        keyword: String,
        handler: ActionKeywordHandler,
        pluginId: String = "top.myrest.myflow.builtin"
    ) {
        if (!isKeywordValid(keyword)) {
            log.error("invalid keyword, can not register: {}", keyword)
            return
        }

        val handlerName = handler.getJavaClassName()
        if (AppInfo.runtimeProps.disabledActionHandlers.contains(handlerName)) {
            log.info("action handler disabled: {}", handlerName)
            return
        }

        if (isSpecialKeyword(keyword)) {
            specialKeywords.add(keyword)
        }

        this.actionHandlers.computeIfAbsent(keyword.lowercase()) {
            ConcurrentSet()
        }.add(PluginActionKeywordHandler(pluginId, handler))
        log.info("action handler registered: {} {}", keyword, handlerName)
    }

    fun remove(keyword: String, handler: ActionKeywordHandler) {
        specialKeywords.remove(keyword)
        this.actionHandlers[keyword.lowercase()]?.remove(
            PluginActionKeywordHandler("", handler)
        )
        log.info("action handler removed: {} {}", keyword, handler.getJavaClassName())
    }

    fun getKeywords() = this.actionHandlers.keys.toList()

    fun getHandlers(keyword: String): List<PluginActionKeywordHandler> {
        if (isKeywordValid(keyword)) {
            return actionHandlers[keyword.lowercase()]?.toList().orEmpty()
        }
        return emptyList()
    }

    fun allHandlers(): List<PluginActionKeywordHandler> = actionHandlers.values.flatten()

    /**
     * From register this is only reached after isKeywordValid, so first() sees a non-empty string;
     * for example "#" and "!x" are special, while "*" and "a1" are not.
     */
    fun isSpecialKeyword(keyword: String) = "*" != keyword && !keyword.first().isLetterOrDigit()

    /**
     * For example "*" passes, "a b" fails on whitespace, and a 33-character keyword fails on
     * length.
     */
    fun isKeywordValid(keyword: String) =
        keyword.isNotEmpty() && keyword.length <= 32 && (keyword == "*" || !keyword.any(Char::isWhitespace))
}
