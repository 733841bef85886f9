/*
 * Drives the Preview action end to end with real windows. Each test writes a file and runs Preview
 * on it while the action window is showing. It then finds the ComposeDialog that appears, works it
 * through a Robot or the event bus, and waits until the dialog closes and the action window is
 * back. The first test edits text and saves it through a toolbar button whose position depends on
 * how many other callbacks the file has. The second checks that an image is drawn from its current
 * contents and that an Esc release closes the dialog.
 */
package top.myrest.myflow.action.extension

import androidx.compose.ui.awt.ComposeDialog
import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent
import java.awt.Color
import java.awt.Robot
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.actionwindow.ActionWindow
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.NativeKeyReleasedEvent

class PreviewWindowTest {
    /**
     * Polls check every 100 ms and fails with "timed out" once 10 seconds have passed.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(100)
        }
    }

    /** runs Preview on the file with the action window shown, returns the dialog once it is shown */
    private fun preview(file: File): ComposeDialog {
        TestApp.provider
        // The window is built and shown on the Swing event thread, and invokeAndWait blocks until
        // that is done, so Preview starts with a visible action window.
        SwingUtilities.invokeAndWait { AppInfo.actionWindow = ActionWindow(TestApp.provider).apply { isVisible = true } }
        useFiles(file) { exec("Preview") }
        var dialog: ComposeDialog? = null
        waitFor { dialog = Window.getWindows().filterIsInstance<ComposeDialog>().firstOrNull { it.isShowing }; dialog != null }
        // Preview must hide the action window while its dialog is showing.
        assertFalse(AppInfo.actionWindow.isVisible)
        return dialog!!
    }

    private fun waitClosed(dialog: ComposeDialog) {
        // Closing counts only once the dialog is gone and the action window is shown again; the
        // window is then disposed so the next preview builds a fresh one.
        waitFor { !dialog.isShowing && AppInfo.actionWindow.isVisible }
        SwingUtilities.invokeAndWait { AppInfo.actionWindow.dispose() }
    }

    @Test
    fun savesTheEditedText() {
        val file = File(testDir, "edit.txt").apply { writeText("abc") }
        val dialog = preview(file)
        // A fixed pause lets the dialog finish laying out before the robot clicks into it.
        Thread.sleep(2000)
        val robot = Robot()
        fun click(x: Int, y: Int) = robot.run { mouseMove(x, y); mousePress(InputEvent.BUTTON1_DOWN_MASK); mouseRelease(InputEvent.BUTTON1_DOWN_MASK); waitForIdle(); delay(300) }
        fun keys(vararg k: Int) = robot.run { k.forEach(::keyPress); k.reversed().forEach(::keyRelease); waitForIdle(); delay(300) }
        // Clicks 100 px right and 60 px down from the dialog corner, selects all and types "y", so
        // the saved text must be "y" instead of "abc".
        click(dialog.x + 100, dialog.y + 60)
        keys(KeyEvent.VK_CONTROL, KeyEvent.VK_A)
        keys(KeyEvent.VK_Y)
        val others = ActionCallbackExtensions.getExtendedCallbacks(file, file, setOf(PreviewFileCallbackExtension::class.java.name)).size
        // Aims at a 30 px slot counted from the right edge, one slot per other callback plus one,
        // centred at width - 30*(others+1) + 15; with 2 others that is 75 px left of the right
        // edge, 18 px down.
        click(dialog.x + dialog.width - 30 * (others + 1) + 15, dialog.y + 18)
        waitClosed(dialog)
        assertEquals("y", file.readText())
        assertEquals(NotifyState.SUCCESS, TestApp.provider.state.notify?.first)
    }

    @Test
    fun showsTheImageAsItIsNowAndEscReleaseCloses() {
        val img = File(testDir, "p.png")
        // A released event for native key code 1, which is jnativehook's Escape code.
        val esc = NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 0, 1, NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD)
        // The same path is written red and then blue, so the second preview must show the new
        // pixels rather than the earlier image.
        for (c in listOf(Color.RED, Color.BLUE)) {
            ImageIO.write(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).apply { graphics.run { color = c; fillRect(0, 0, 200, 200) } }, "png", img)
            val dialog = preview(img)
            // Samples the screen at (400, 380) inside the dialog until it matches the fill colour.
            waitFor { Robot().getPixelColor(dialog.x + 400, dialog.y + 380) == c }
            EventBus.emit(NativeKeyReleasedEvent(esc, false))
            waitClosed(dialog)
        }
    }
}
