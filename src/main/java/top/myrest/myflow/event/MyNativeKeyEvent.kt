/*
 * Extends the native key event with a key alias, modifier checks and an in-app flag. Each check
 * tests the modifiers bitfield against one library mask, and isModifierPressed is true if any of
 * the four is set.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.NativeInputEvent
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.KeyCode

open class MyNativeKeyEvent(id: Int, modifiers: Int, rawCode: Int, keyCode: Int, keyChar: Char, keyLocation: Int, private val inApp: Boolean) :
    NativeKeyEvent(id, modifiers, rawCode, keyCode, keyChar, keyLocation) {

    /**
     * The alias is looked up from keyCode on every read.
     */
    val alias: String get() = KeyCode.ofCode(keyCode).alias

    fun isShiftPressed(): Boolean {
        return modifiers and NativeInputEvent.SHIFT_MASK != 0
    }

    fun isControlPressed(): Boolean {
        return modifiers and NativeInputEvent.CTRL_MASK != 0
    }

    fun isAltPressed(): Boolean {
        return modifiers and NativeInputEvent.ALT_MASK != 0
    }

    fun isMetaPressed(): Boolean {
        return modifiers and NativeInputEvent.META_MASK != 0
    }

    fun isModifierPressed(): Boolean {
        return isShiftPressed() || isControlPressed() || isAltPressed() || isMetaPressed()
    }

    /**
     * True only while the action window is visible, so a stored true flag reads false once the
     * window hides.
     */
    fun isInApp(): Boolean {
        return inApp && AppInfo.actionWindow.isVisible()
    }

}
