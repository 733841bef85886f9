package top.myrest.myflow.event

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import java.awt.Point

/**
 * 全局按键释放
 */
class NativeKeyReleasedEvent(e: NativeKeyEvent, inApp: Boolean) :
    MyNativeKeyEvent(e.id, e.modifiers, e.rawCode, e.keyCode, e.keyChar, e.keyLocation, inApp), AppEvent

/**
 * 全局鼠标按下，point 为屏幕坐标
 */
class NativeMousePressedEvent(val point: Point) : AppEvent
