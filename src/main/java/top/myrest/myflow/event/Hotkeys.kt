/*
 * Parses configured triggers into Hotkey objects and matches them against native key presses that
 * NativeHooks passes to pressed and released. A set of held key aliases fires a chord when it
 * equals a hotkey's keys exactly, and the same lone key pressed twice within 400 ms fires a
 * double-press hotkey. Firing emits a HotkeyEvent, then runs the handler's first result on the
 * Swing thread. The entry points are synchronized, so watch can swap the list while key events
 * arrive.
 */
package top.myrest.myflow.event

import javax.swing.SwingUtilities
import org.slf4j.LoggerFactory
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.component.Composes
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.plugin.Plugins

/**
 * 配置中的一个快捷键: `A+B` 为同时按下这些键, `X*2` 为快速按两次 X
 */
class Hotkey(val trigger: String, val global: Boolean, val handlerName: String) {
    /**
     * For "Q*2", isDoublePress is true and keys holds only Q's alias.
     */
    val isDoublePress = trigger.endsWith("*2")

    /** 按键的别名, 未知的键名抛出异常 */
    val keys: Set<String> = trigger.removeSuffix("*2").split('+').map { KeyCode.ofAlias(it.trim().uppercase()).alias }.toSet()
}

/**
 * 按 [KeyCode] 别名匹配按键; 触发时发出 [HotkeyEvent] 并执行快捷键的动作
 */
object Hotkeys {
    private val log = LoggerFactory.getLogger(Hotkeys::class.java)
    private const val DOUBLE_PRESS_MILLIS = 400L

    private val hotkeys = mutableListOf<Hotkey>()
    private val held = linkedSetOf<String>()
    private var lastAlias: String? = null
    private var lastPressAt = 0L

    @Synchronized
    fun watch(triggers: Map<String, ConfigProps.HotkeyPair?>) {
        // Replaces every earlier hotkey; triggers with a null pair are dropped.
        hotkeys.clear()
        triggers.forEach { (trigger, pair) ->
            if (pair == null) return@forEach
            try {
                hotkeys += Hotkey(trigger, pair.global, pair.handlerName)
            } catch (e: Throwable) {
                log.warn("unknown key in hotkey, skipped: {}", trigger)
            }
        }
    }

    @Synchronized
    fun pressed(event: MyNativeKeyEvent) {
        val alias = try {
            event.alias
        } catch (e: Throwable) {
            return
        }
        // auto repeat of a held key
        if (!held.add(alias)) return
        // Exact set equality means Ctrl+Shift+A does not fire a Ctrl+A hotkey, and the order in
        // which keys were pressed does not matter.
        hotkeys.filter { !it.isDoublePress && it.keys == held }.forEach { fire(it, event) }
        val now = System.currentTimeMillis()
        // Example: Q is pressed at t=0 and released, then pressed again at t=300 with nothing else
        // held, which fires Q*2. lastAlias is then cleared, so a third press at t=500 starts a new
        // pair instead of firing again.
        if (held.size == 1 && alias == lastAlias && now - lastPressAt <= DOUBLE_PRESS_MILLIS) {
            lastAlias = null
            hotkeys.filter { it.isDoublePress && it.keys == held }.forEach { fire(it, event) }
        } else {
            // A press while other keys are held clears lastAlias, which breaks any pending double
            // press.
            lastAlias = if (held.size == 1) alias else null
            lastPressAt = now
        }
    }

    @Synchronized
    fun released(event: MyNativeKeyEvent) {
        try {
            held.remove(event.alias)
        } catch (_: Throwable) {
        }
    }

    private fun fire(hotkey: Hotkey, event: MyNativeKeyEvent) {
        val inApp = event.isInApp()
        // A non-global hotkey fires only while the action window has focus.
        if (!hotkey.global && !inApp) return
        EventBus.emit(HotkeyEvent(hotkey, inApp))
        val handler = Plugins.getActionHandler(hotkey.handlerName) ?: return log.warn("hotkey handler not found: {}", hotkey.handlerName)
        // The handler's query runs later on the Swing event thread rather than the hook thread,
        // and only its first result is executed.
        SwingUtilities.invokeLater {
            handler.handler.queryAction(ActionParam.emptyParam).firstOrNull()?.let {
                // The result is tagged with the handler's plugin id before it is emitted for
                // execution.
                it.pluginId = handler.pluginId
                EventBus.emit(ActionResultShouldExecuteEvent(Composes.actionWindowProvider?.pin, it))
            }
        }
    }
}
