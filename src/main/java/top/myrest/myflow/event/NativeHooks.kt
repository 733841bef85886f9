/*
 * Installs jnativehook's global keyboard and mouse hooks when register is called. Key presses and
 * releases go to Hotkeys, and releases and mouse presses are also emitted on EventBus. Each key
 * event is tagged with whether the action window has focus at that moment. If the native hook
 * cannot be registered, no listeners are added and hotkeys stay inactive.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.GlobalScreen
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyListener
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent
import com.github.kwhat.jnativehook.mouse.NativeMouseListener
import java.util.logging.Level
import java.util.logging.Logger
import org.slf4j.LoggerFactory
import top.myrest.myflow.component.Composes

/**
 * jnativehook 的全局钩子: 按键交给 [Hotkeys], 按键释放和鼠标按下发出事件
 */
object NativeHooks {
    private val log = LoggerFactory.getLogger(NativeHooks::class.java)

    /** 操作窗口是否在使用中 (有焦点) */
    private fun inApp() = Composes.actionWindowProvider?.window?.isFocused == true

    /**
     * A private function with the class's name, so calls in the listeners below build the event
     * with the current focus flag filled in.
     */
    private fun MyNativeKeyEvent(e: NativeKeyEvent) = MyNativeKeyEvent(e.id, e.modifiers, e.rawCode, e.keyCode, e.keyChar, e.keyLocation, inApp())

    fun register() {
        // Limits the library's java.util.logging output to warnings and above.
        Logger.getLogger(GlobalScreen::class.java.getPackage().name).level = Level.WARNING
        try {
            GlobalScreen.registerNativeHook()
        } catch (e: Throwable) {
            log.error("can not register the native hook, hotkeys and native events are off", e)
            return
        }
        GlobalScreen.addNativeKeyListener(object : NativeKeyListener {
            override fun nativeKeyPressed(e: NativeKeyEvent) = Hotkeys.pressed(MyNativeKeyEvent(e))

            override fun nativeKeyReleased(e: NativeKeyEvent) {
                Hotkeys.released(MyNativeKeyEvent(e))
                // Hotkeys handles the release first, so the held keys are already updated when
                // EventBus listeners run.
                EventBus.emit(NativeKeyReleasedEvent(e, inApp()))
            }
        })
        GlobalScreen.addNativeMouseListener(object : NativeMouseListener {
            // EventBus.emit runs the listeners on this hook callback's thread.
            override fun nativeMousePressed(e: NativeMouseEvent) = EventBus.emit(NativeMousePressedEvent(e.point))
        })
        log.info("native hook registered")
    }
}
