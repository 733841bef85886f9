/*
 * Feeds synthetic native key presses into Hotkeys and records the HotkeyEvent and
 * ShouldOpenFileChooserDialogEvent events that come out. It checks how trigger strings are matched
 * and that the default triggers drive the provider. Each test first installs a trigger map with
 * Hotkeys.watch and then presses keys. Listeners are registered when the class is constructed and
 * removed after each test.
 */
package top.myrest.myflow.event

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp
import top.myrest.myflow.action.Actions
import top.myrest.myflow.config.ConfigProps.HotkeyPair
import top.myrest.myflow.enumeration.KeyCode

class HotkeysTest {
    /**
     * Events from both listeners, in the order they arrive.
     */
    private val fired = mutableListOf<AppEvent>()
    private val listeners = listOf(HotkeyEvent::class.java, ShouldOpenFileChooserDialogEvent::class.java).map {
        // The unchecked cast lets one listener type serve both event classes.
        object : BaseEventListener<AppEvent>(it as Class<AppEvent>) {
            override fun onEvent(detail: EventExtraDetail, event: AppEvent) {
                fired += event
            }
        }.apply { listen() }
    }

    private fun event(key: KeyCode) = MyNativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, key.keyCode, NativeKeyEvent.CHAR_UNDEFINED, 1, false)

    /**
     * Presses every key, then releases them in the same order; the empty invokeAndWait waits until
     * the Swing queue has run everything queued before it.
     */
    private fun press(vararg keys: KeyCode) {
        keys.forEach { Hotkeys.pressed(event(it)) }
        keys.forEach { Hotkeys.released(event(it)) }
        SwingUtilities.invokeAndWait {}
    }

    private fun triggers() = fired.filterIsInstance<HotkeyEvent>().map { it.hotkey.trigger }

    @AfterTest
    fun clean() = listeners.forEach { it.unlisten() }

    @Test
    fun matchesCombinationsAndDoublePresses() {
        // "NOPE+O" names no real key, and "CONTROL+F4" has false as its first value, unlike the
        // other three triggers.
        Hotkeys.watch(linkedMapOf("CONTROL+O" to HotkeyPair(true, "a"), "CONTROL*2" to HotkeyPair(true, "b"), "NOPE+O" to HotkeyPair(true, "c"), "CONTROL+F4" to HotkeyPair(false, "d")))
        // Expected: CONTROL+O fires, O alone fires nothing, and two quick CONTROL presses fire
        // CONTROL*2.
        press(KeyCode.VC_CONTROL, KeyCode.VC_O)
        press(KeyCode.VC_O)
        press(KeyCode.VC_CONTROL)
        press(KeyCode.VC_CONTROL)
        assertEquals(listOf("CONTROL+O", "CONTROL*2"), triggers())
        fired.clear()
        // not global, and the window is not in use
        press(KeyCode.VC_CONTROL, KeyCode.VC_F4)
        press(KeyCode.VC_O)
        press(KeyCode.VC_CONTROL)
        // A 500 ms gap between the two CONTROL presses must not count as a double press.
        Thread.sleep(500)
        press(KeyCode.VC_CONTROL)
        assertEquals(emptyList(), triggers())
    }

    @Test
    fun defaultTriggersRunTheirHandlers() {
        val provider = TestApp.provider
        // Reuses the app's own trigger map but sets true as the first value of each pair.
        Hotkeys.watch(AppInfo.runtimeProps.hotkeyTriggers.mapValues { (_, p) -> HotkeyPair(true, p!!.handlerName) })
        val visible = provider.visible
        // META+SPACE must flip visibility, and a double CONTROL press must flip pinning.
        press(KeyCode.VC_META, KeyCode.VC_SPACE)
        assertEquals(!visible, provider.visible)
        val pinned = provider.pinned
        press(KeyCode.VC_A)
        press(KeyCode.VC_CONTROL)
        press(KeyCode.VC_CONTROL)
        assertEquals(!pinned, provider.pinned)
        press(KeyCode.VC_CONTROL, KeyCode.VC_O)
        assertTrue(fired.any { it is ShouldOpenFileChooserDialogEvent })

        // Gives the Qlexpress handler a fresh temp folder through paramMap before "qe" selects it.
        AppInfo.runtimeProps.paramMap["top.myrest.myflow.builtin.Qlexpress"] = createTempDirectory().toString()
        TestApp.type("qe")
        provider.execute()
        // Running "qe" leaves focused data under the pin id; CONTROL+F4 must then clear both that
        // data and the typed action.
        assertNotNull(Actions.getFocusedData(provider.pin.pinId))
        TestApp.type("1+2")
        press(KeyCode.VC_CONTROL, KeyCode.VC_F4)
        assertNull(Actions.getFocusedData(provider.pin.pinId))
        assertEquals("", provider.action)
        // Puts the provider's pinned and visible state back as they were.
        provider.pinned = pinned
        provider.visible = visible
    }
}
