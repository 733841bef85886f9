/*
 * Drives the action window's behaviour. Typed text is split into a keyword and arguments and
 * passed to the matching plugin handlers plus the catch-all ones, or to a focus-mode session. The
 * results are stored in the pin's ActionWindowState for ActionWindow to draw. Execution goes
 * through the event bus: execute emits ActionResultShouldExecuteEvent, and the listener registered
 * in init runs the callback, applies its window behaviour and posts a notice. Until createWindow
 * attaches a window, visibility is kept in a flag and focus calls do nothing.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URI
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionFocusedKeywordHandler
import top.myrest.myflow.action.ActionKeywordResultWrapper
import top.myrest.myflow.action.ActionKeywordSuggestionResult
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionPlaceholderDefaultUpdater
import top.myrest.myflow.action.ActionPlaceholderUpdater
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.ActionToolbar
import top.myrest.myflow.component.ActionWindowState
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionKeywordScene
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.event.ActionKeywordUnpinEvent
import top.myrest.myflow.event.ActionPinKeywordChangedEvent
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.AppEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.ShouldOpenFileChooserDialogEvent
import top.myrest.myflow.event.ShouldSuggestKeywordEvent
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.initClass

/**
 * 操作窗口的逻辑: 查询, 选择, 执行; [ActionWindow] 只负责显示
 */
open class MyActionWindowProvider {
    private val log = LoggerFactory.getLogger(MyActionWindowProvider::class.java)
    /**
     * Configured placeholder updater and toolbar classes are created through this loader.
     */
    private val loader = MyActionWindowProvider::class.java.classLoader

    /** 主窗口的 pin */
    val pin = ActionKeywordPin("top.myrest.myflow.main")

    /**
     * Fetched from Composes on every read rather than cached.
     */
    val state: ActionWindowState get() = Composes.getState(pin.pinId)

    /** 当前的操作文本 */
    val action: String get() = state.action

    /** 固定的窗口失去焦点或执行后不隐藏 */
    var pinned by mutableStateOf(AppInfo.runtimeProps.pinActionWindowOnStartupShow)

    /**
     * Stays null until createWindow assigns it.
     */
    var window: ActionWindow? = null

    /**
     * Holds the requested visibility while no window exists, so the getter can report it.
     */
    private var shown = false

    var visible: Boolean
        get() = window?.isVisible ?: shown
        set(value) {
            shown = value
            window?.let {
                it.isVisible = value
                // Showing the window also moves focus back to the text field.
                if (value) it.focusText()
            }
        }

    /**
     * Any Exception while creating the configured updater falls back to the default updater.
     */
    private val placeholderUpdater: ActionPlaceholderUpdater = try {
        initClass(AppInfo.runtimeProps.actionPlaceholderUpdater, loader)
    } catch (e: Exception) {
        ActionPlaceholderDefaultUpdater()
    }

    /** 配置 enabledMainToolbar 中能加载的工具栏 */
    val toolbars: List<ActionToolbar> = AppInfo.runtimeProps.enabledMainToolbar.mapNotNull {
        // A toolbar that fails to load, including through an Error such as a missing class, is
        // logged and skipped.
        try {
            initClass<ActionToolbar>(it, loader)
        } catch (e: Throwable) {
            log.info("toolbar not available: {}", it)
            null
        }
    }

    init {
        listen(ActionResultShouldExecuteEvent::class.java) { executeResult(it) }
        // Only results whose value is a suggestion wrapper change the text.
        listen(ShouldSuggestKeywordEvent::class.java) {
            (it.result.result as? ActionKeywordSuggestionResult<*>)?.let { s -> setAction(it.pin, s.suggestion, true) }
        }
        // Asks the event to remove its cached state for the main pin id.
        listen(ActionKeywordUnpinEvent::class.java) { it.removeStateCache(pin.pinId) }
        listen(ShouldOpenFileChooserDialogEvent::class.java) {
            // Only the first chosen file is used; cancelling returns focus to the text field.
            val file = window?.showFileChooser()?.firstOrNull()
            if (file != null) setAction(it.pin, file.absolutePath, true) else window?.focusText()
        }
        // Sets the first hint at construction, which uses count 0 for the main pin.
        updatePlaceholder(pin)
    }

    /**
     * Wraps a lambda as a listener for one event class and registers it with the bus.
     */
    private fun <T : AppEvent> listen(type: Class<T>, block: (T) -> Unit) = object : BaseEventListener<T>(type) {
        override fun onEvent(detail: EventExtraDetail, event: T) = block(event)
    }.listen()

    /**
     * 设置操作文本并重新查询, focus 为 true 时光标回到文本框
     */
    open fun setAction(pin: ActionKeywordPin, text: String, focus: Boolean) {
        // The text is stored and the change event emitted before the query runs.
        Composes.getState(pin.pinId).action = text
        EventBus.emit(ActionTextChangedEvent(text, pin))
        if (focus) window?.focusText()
        query(pin)
    }

    /** 用户在文本框中输入 */
    fun onActionChanged(text: String) {
        // Skips text equal to the stored one, so values pushed back by ActionWindow do not query
        // again.
        if (text != action) setAction(pin, text, false)
    }

    /**
     * 以当前文本查询: 聚焦时交给会话, 否则交给关键词的处理器和任意关键词 (*) 的处理器
     */
    fun query(pin: ActionKeywordPin = this.pin) {
        val state = Composes.getState(pin.pinId)
        val focusedData = Actions.getFocusedData(pin.pinId)
        val focused = focusedData != null
        // ActionPinKeywordChangedEvent is emitted only when the pin moves between focused and
        // unfocused.
        if (focused != state.focused) {
            state.focused = focused
            EventBus.emit(ActionPinKeywordChangedEvent(pin))
        }
        // The hint advances on every query, so the default updater rotates keywords as the user
        // types.
        updatePlaceholder(pin)
        val results = if (focusedData != null) {
            // A focused session receives the whole untrimmed text.
            safeQuery(focusedData.pluginId) { focusedData.session.queryAction(state.action) }
        } else {
            queryHandlers(pin, state.action)
        }
        updateActionResultList(pin, results)
    }

    private fun queryHandlers(pin: ActionKeywordPin, text: String): List<ActionResult> {
        val action = text.trimStart()
        // Leading whitespace is ignored, and blank text gives no results.
        if (action.isEmpty()) return emptyList()
        // The longest matching special keyword wins. With "=" and "==" registered, "==1" picks
        // "==".
        val special = Actions.specialKeywords.filter { action.startsWith(it) }.maxByOrNull { it.length }
        val keyword = special ?: action.takeWhile { !it.isWhitespace() }
        // A special keyword takes the rest directly. A plain keyword drops one character after it:
        // "calc 1 + 2" gives keyword "calc" and args "1 + 2".
        val argText = if (special != null) action.substring(special.length) else action.substring(keyword.length).drop(1)
        // Catch-all "*" handlers are also asked, with keyword "*" and the whole trimmed text as
        // arguments.
        val handlers = Actions.getHandlers(keyword).map { Triple(it, keyword, argText) } + Actions.getHandlers("*").map { Triple(it, "*", action) }
        // All handlers' results are merged and sorted by score, highest first.
        return handlers.flatMap { (handler, kwd, args) ->
            val param = ActionParam(ActionKeywordScene.MAIN, text, kwd, parseArgs(args))
            // Each result is wrapped so that running a focused handler's result enters focus mode.
            safeQuery(handler.pluginId) { handler.handler.queryAction(param) }.map { enterFocusOnExecuted(pin, handler, kwd, it) }
        }.sortedByDescending { it.score }
    }

    private fun safeQuery(pluginId: String, block: () -> List<ActionResult>): List<ActionResult> = try {
        // Runs the block with the plugin's class loader and treats null as empty. Results without
        // a pluginId get this one. Any failure is logged and gives no results for this handler.
        with(Plugins) { Plugins.getInfo(pluginId).runWithLoader(block) }.orEmpty().onEach { if (it.pluginId.isBlank()) it.pluginId = pluginId }
    } catch (e: Throwable) {
        log.error("query failed", e)
        emptyList()
    }

    private fun enterFocusOnExecuted(pin: ActionKeywordPin, handler: PluginActionKeywordHandler, keyword: String, result: ActionResult): ActionResult {
        // Results from handlers that are not focus handlers pass through unchanged.
        val focusedHandler = handler.handler as? ActionFocusedKeywordHandler ?: return result
        // The result's own executedCallback runs first, then focus data is recorded for this pin,
        // plugin, keyword and handler.
        return result.copyKeepingFaces(executedCallback = {
            result.executedCallback?.invoke(it)
            Actions.setFocusedData(pin, handler.pluginId, keyword, focusedHandler)
        })
    }

    /** copy 的显示参数交给选中时的样子 (见 ActionResultSelectionWrapper), 未选中时的样子保持不变 */
    private fun ActionResult.copyKeepingFaces(callbacks: List<ActionResultCallback> = this.callbacks, executedCallback: ((Any) -> Unit)? = this.executedCallback): ActionResult {
        // The display fields are read while selected is true, so getters that depend on selection
        // give their selected form. The flag is reset to false before copying.
        selected = true
        val face = ActionResult(logo = logo, title = title, subtitle = subtitle, content = content, contentHeight = contentHeight)
        selected = false
        // The first three positional arguments are logo, title and subtitle.
        return copy(face.logo, face.title, face.subtitle, callbacks = callbacks, content = face.content, contentHeight = face.contentHeight, executedCallback = executedCallback)
    }

    /** 结果的值, 包装过的取其内部的值 */
    private fun ActionResult.finalResult(): Any? = result.let { if (it is ActionKeywordResultWrapper<*>) it.result else it }

    private fun updatePlaceholder(pin: ActionKeywordPin) {
        // Goes through the shared per-pin counter in ActionPlaceholderUpdater.
        Composes.getState(pin.pinId).placeholder = ActionPlaceholderUpdater.nextPlaceholder(placeholderUpdater, pin)
    }

    /**
     * 显示结果: 回调加上回调扩展给出的, 按 sortOrder 排序, 选中第一个
     */
    open fun updateActionResultList(pin: ActionKeywordPin, results: List<ActionResult>) {
        val state = Composes.getState(pin.pinId)
        // Extension callbacks are chosen from both the raw result value and the unwrapped one.
        // Callbacks are then ranked FRONT 0, unset 1, other orders 2; sortedBy is stable, so equal
        // ranks keep their order.
        state.results = results.map { result ->
            val callbacks = result.callbacks + ActionCallbackExtensions.getExtendedCallbacks(result.result, result.finalResult())
            result.copyKeepingFaces(callbacks.sortedBy { it.sortOrder?.let { order -> if (order == SortOrder.FRONT) 0 else 2 } ?: 1 })
        }
        // Each new list starts with its first result selected.
        select(0, pin)
    }

    /** 选中第 idx 个结果, 超出范围时从另一端开始 */
    fun select(idx: Int, pin: ActionKeywordPin = this.pin) {
        val state = Composes.getState(pin.pinId)
        val size = state.results.size
        // Wraps both ways: with 5 results, idx 5 becomes 0 and idx -1 becomes 4. An empty list
        // sets 0.
        val selected = if (size == 0) 0 else (idx % size + size) % size
        // Each result's selected flag is kept in step with selectedIdx.
        state.results.forEachIndexed { i, r -> r.selected = i == selected }
        state.selectedIdx = selected
    }

    /**
     * 执行选中结果的第 callbackIdx 个回调; 聚焦时输入退出关键词则退出聚焦模式
     */
    fun execute(callbackIdx: Int = 0, resultIdx: Int = state.selectedIdx) {
        // In focus mode, the configured exit key (after trimming) leaves focus mode and clears the
        // text instead of running a result.
        if (Actions.getFocusedData(pin.pinId) != null && action.trim() == AppInfo.runtimeProps.exitActionFocusModeKey) {
            Actions.closeFocusedData(pin.pinId)
            setAction(pin, "", true)
            return
        }
        // An index outside the list does nothing.
        val result = state.results.getOrNull(resultIdx) ?: return
        // A callback index outside the list is ignored, for example Alt+5 on a result with two
        // callbacks.
        if (callbackIdx in result.callbacks.indices) EventBus.emit(ActionResultShouldExecuteEvent(pin, result, callbackIdx))
    }

    /** 选中的结果有建议文本时把它放入操作文本 */
    fun suggest() {
        val result = state.results.getOrNull(state.selectedIdx) ?: return
        // Only results whose value is a suggestion wrapper emit the event.
        if (result.result is ActionKeywordSuggestionResult<*>) EventBus.emit(ShouldSuggestKeywordEvent(pin, result))
    }

    /**
     * 回调的值为回调的 result, 否则为结果的值: 先做 actionMethod, 再执行 actionCallback 和结果的 executedCallback,
     * 然后是窗口行为和通知; 出错时显示失败通知
     */
    private fun executeResult(event: ActionResultShouldExecuteEvent) {
        // Events without a pin act on the main pin.
        val pin = event.pin ?: this.pin
        val state = Composes.getState(pin.pinId)
        val result = event.result
        // A missing callback index ends here without a notice.
        val callback = result.callbacks.getOrNull(event.callbackIdx) ?: return
        try {
            // The callback's own value wins; otherwise the result's value is used, unwrapped if it
            // is a wrapper.
            val value = callback.result ?: result.finalResult()
            when (callback.actionMethod) {
                ActionMethod.COPY_RESULT -> Clipboards.setAsText(value)
                ActionMethod.OPEN_URL -> Platforms.browse(value.toString())
                ActionMethod.SET_TO_ACTION_TEXT -> setAction(pin, value.toString(), true)
                null -> {}
            }
            // The callback runs with the class loader of the plugin that produced the result.
            with(Plugins) { Plugins.getInfo(result.pluginId).runWithLoader { callback.actionCallback?.invoke(value) } }
            // executedCallback is skipped when the value is null.
            if (value != null) result.executedCallback?.invoke(value)
            if (!event.ignoreWindowBehavior) {
                when (callback.extendsWindowBehavior) {
                    // Hides the window unless it is pinned.
                    ActionWindowBehavior.HIDE_IF_POSSIBLE -> if (!pinned) visible = false
                    // Clearing the text queries again with empty text, which gives an empty list.
                    ActionWindowBehavior.EMPTY_LIST -> setAction(pin, "", true)
                    ActionWindowBehavior.REFRESH_LIST -> query(pin)
                    ActionWindowBehavior.NOTHING -> {}
                }
            }
            if (!event.ignoreNotify && callback.showNotify) {
                // The success notice carries the callback's label, or its method name when there
                // is no label.
                state.showNotify(NotifyState.SUCCESS, callback.meaningfulLabel)
            }
        } catch (e: Throwable) {
            log.error("execute failed", e)
            // Any failure in the steps above shows a failure notice with the message, or the class
            // name when there is none.
            state.showNotify(NotifyState.FAILURE, e.message ?: e.javaClass.simpleName)
        }
    }

    /** 创建并返回操作窗口 */
    open fun createWindow(): ActionWindow = ActionWindow(this).also { window = it }

    companion object {
        /**
         * Matches a scheme, then "://", then text with no whitespace.
         */
        private val urlPattern = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://\\S+$")

        /**
         * 参数在空白处拆分, 各自带着其后的分隔符; 已存在的绝对路径为文件, 链接为 URL, 数字为数值, 其余为文本
         */
        fun parseArgs(text: String): List<ActionParam.Arg> = Regex("(\\S+)(\\s?)").findAll(text).map {
            // Group 1 is the token, group 2 the single whitespace character after it, if any.
            val value = it.groupValues[1]
            // The last token has no following whitespace and gets a space. For example, "a\tb c"
            // gives a with tab, b with space, c with space.
            val sep = it.groupValues[2].firstOrNull() ?: ' '
            val file = File(value)
            when {
                // Checks run in order: an existing absolute path is a file before anything else,
                // and whole numbers become Long before Double. For example, "42" gives a Long,
                // while "4.2" and "1e3" give Doubles.
                file.isAbsolute && file.exists() -> ActionParam.Arg(file, ActionArgType.FILE, sep)
                // A URL must match the pattern and also convert to java.net.URL without error.
                urlPattern.matches(value) && runCatching { URI(value).toURL() }.isSuccess -> ActionParam.Arg(URI(value).toURL(), ActionArgType.URL, sep)
                value.toLongOrNull() != null -> ActionParam.Arg(value.toLong(), ActionArgType.NUMBER, sep)
                value.toDoubleOrNull() != null -> ActionParam.Arg(value.toDouble(), ActionArgType.NUMBER, sep)
                else -> ActionParam.Arg(value, ActionArgType.STRING, sep)
            }
        }.toList()
    }
}
