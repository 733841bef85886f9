/*
 * Holds screen rectangles and finds the screen under the mouse pointer. It also reports whether
 * the default screen supports translucent windows and clicks the mouse with java.awt.Robot. A
 * ScreenRange comes from a screen's bounds or from a ComposeDialog's position and size, and
 * isInRange tests points against it.
 */
package top.myrest.myflow.util

import androidx.compose.ui.awt.ComposeDialog
import java.awt.GraphicsDevice.WindowTranslucency
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Robot
import java.awt.event.InputEvent

/**
 * 屏幕上的一块矩形区域
 */
data class ScreenRange(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * The right and bottom edges are excluded: with x=0 and width=1920, x 1919 is inside and 1920
     * is not, so a point on the border of two screens belongs to only one of them.
     */
    fun isInRange(point: Point) = point.x >= x && point.x < x + width && point.y >= y && point.y < y + height
}

/**
 * Copies the dialog's current position and size; later moves of the dialog do not change it.
 */
fun ComposeDialog.toRange() = ScreenRange(x, y, width, height)

object Screens {
    /** 默认屏幕是否支持半透明窗口 (没有合成器时不支持) */
    val translucencySupported: Boolean
        get() = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.isWindowTranslucencySupported(WindowTranslucency.TRANSLUCENT)

    /**
     * 鼠标所在的屏幕，取不到鼠标位置时为默认屏幕
     */
    val currScreenRange: ScreenRange
        get() {
            val env = GraphicsEnvironment.getLocalGraphicsEnvironment()
            val point = MouseInfo.getPointerInfo()?.location
            // The first device, in screenDevices order, whose bounds contain the pointer wins. A
            // null pointer matches no device.
            val bounds = env.screenDevices.map { it.defaultConfiguration.bounds }.firstOrNull { point != null && it.contains(point) }
                ?: env.defaultScreenDevice.defaultConfiguration.bounds
            return ScreenRange(bounds.x, bounds.y, bounds.width, bounds.height)
        }

    /**
     * 在 endPos 点击一次左键，再把鼠标移回 startPoint
     */
    fun clickAndRestore(endPos: Point, startPoint: Point) {
        // A new Robot is made on each call.
        val robot = Robot()
        robot.mouseMove(endPos.x, endPos.y)
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        // The pointer moves back right after the release, with no delay.
        robot.mouseMove(startPoint.x, startPoint.y)
    }
}
