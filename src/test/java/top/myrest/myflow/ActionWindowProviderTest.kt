/*
 * Drives the action window provider through TestApp with small handlers. Each H builds its results
 * through make and records the last ActionParam it was queried with. registered adds handlers
 * under keywords and removes them after the block, even when it fails. The tests check argument
 * typing and which handlers are asked, wrapping selection, executing callbacks, suggestions with
 * text-change events, and real key presses in a window through Robot.
 */
package top.myrest.myflow

import java.awt.Robot
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import top.myrest.myflow.action.*
import top.myrest.myflow.actionwindow.ActionWindow
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior.NOTHING
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.event.ActionTextChangedEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail

class ActionWindowProviderTest {
    /**
     * A getter, so the app starts only when a test first touches it.
     */
    private val p get() = TestApp.provider

    private class H(val make: () -> List<ActionResult>) : ActionKeywordHandler {
        var param: ActionParam? = null
        /**
         * The param is stored after make runs, so args reads the query that produced the current
         * results.
         */
        override fun queryAction(param: ActionParam) = make().also { this.param = param }
    }

    private fun h(title: String) = H { listOf(ActionResult(title = listOf(title.plain))) }

    private fun registered(vararg hs: Pair<String, H>, block: () -> Unit) {
        // Evaluating p starts the app before anything is registered.
        p
        hs.forEach { Actions.register(it.first, it.second) }
        try { block() } finally { hs.forEach { Actions.remove(it.first, it.second) } }
    }

    /**
     * Renders each argument as its type, value and separator, for example Long:7 followed by a
     * space.
     */
    private fun args(h: H) = h.param!!.args.map { "${it.value::class.simpleName}:${it.value}${it.sep}" }

    @Test
    fun keywordArgsGoToEveryHandler() {
        val (a, b, any, eq) = listOf(h("a"), h("b"), h("any"), h("eq"))
        val dir = createTempDirectory().toFile()
        // Two handlers share tk, and * and = are registered as well, to see which handlers each
        // input reaches.
        registered("tk" to a, "tk" to b, "*" to any, "=" to eq) {
            // Input starting with tk reaches a, b and *, but not =. The titles are sorted because
            // their order is not tested.
            assertEquals(listOf("a", "any", "b"), TestApp.type("tk $dir\t7 https://e.org/x 1.5 w").sorted())
            // Arguments are typed by content: an existing directory becomes File, 7 becomes Long,
            // then URL, Double, and String otherwise. Each keeps its own separator, here the tab
            // after the directory.
            assertEquals(listOf("File:$dir\t", "Long:7 ", "URL:https://e.org/x ", "Double:1.5 ", "String:w "), args(a))
            assertEquals(args(a), args(b))
            // The * handler sees keyword * and gets tk as its first argument.
            assertEquals("*" to "String:tk ", any.param!!.keyword to args(any)[0])
            // = matches with no space after it, and * also answers.
            assertEquals(listOf("any", "eq"), TestApp.type("=1+2").sorted())
            assertEquals("=" to listOf("String:1+2 "), eq.param!!.keyword to args(eq))
        }
        dir.delete()
    }

    @Test
    fun upDownWrapsAndWrapperShowsItsSelectedFace() {
        // The first result is a selection wrapper that shows on while selected and off otherwise.
        val w = H { listOf(ActionResultSelectionWrapper(ActionResult(title = listOf("on".plain)), "w", title = listOf("off".plain)), ActionResult(title = listOf("b".plain))) }
        registered("tk" to w) {
            assertEquals(listOf("on", "b"), TestApp.type("tk"))
            // Moving up from the first result wraps to the last one.
            p.select(-1)
            assertEquals(listOf("off", "b"), p.state.results.map { it.getTitleString() })
            assertEquals(1 to listOf(false, true), p.state.selectedIdx to p.state.results.map { it.selected })
            // Moving past the end wraps back to the first result, and the wrapper shows on again.
            p.select(2)
            assertEquals(listOf("on", "b"), p.state.results.map { it.getTitleString() })
        }
    }

    @Test
    fun executeRunsCallbacksBehaviourAndNotice() {
        val log = mutableListOf<String>()
        val r = H {
            // Callback 0 sets the action text and records its argument. Callback 1 suppresses the
            // notice. Callback 2 throws.
            listOf(ActionResult(result = "v", executedCallback = { log += "done $it" }, callbacks = listOf(
                ActionResultCallback(label = "go", result = "tk x", actionMethod = ActionMethod.SET_TO_ACTION_TEXT, actionCallback = { log += "$it" }),
                ActionResultCallback(extendsWindowBehavior = NOTHING, showNotify = false),
                ActionResultCallback(extendsWindowBehavior = NOTHING, actionCallback = { error("boom") }),
            )))
        }
        registered("tk" to r) {
            TestApp.type("tk")
            p.visible = true
            p.execute(0)
            // The callback runs before executedCallback, and both receive the callback's result tk
            // x.
            assertEquals(listOf("tk x", "done tk x"), log)
            assertEquals("tk x", p.action)
            // With the default window behaviour, executing hides the window.
            assertFalse(p.visible)
            // A success notice carries the callback's label.
            assertEquals(NotifyState.SUCCESS to "go", p.state.notify)
            p.state.notify = null
            p.execute(1)
            // showNotify false leaves the cleared notice empty.
            assertEquals(null, p.state.notify)
            p.execute(2)
            // A failing callback gives a failure notice with the exception's message.
            assertEquals(NotifyState.FAILURE to "boom", p.state.notify)
        }
    }

    @Test
    fun tabPutsSuggestionAndTextChangesAreEmitted() {
        val texts = mutableListOf<String>()
        // Records the action text of every text-changed event.
        val l = object : BaseEventListener<ActionTextChangedEvent>(ActionTextChangedEvent::class.java) {
            override fun onEvent(detail: EventExtraDetail, event: ActionTextChangedEvent) { texts += event.action }
        }
        l.listen()
        registered("tk" to H { listOf(ActionResult(result = ActionKeywordSuggestionResult(1, "tk next"))) }) {
            TestApp.type("tk a")
            p.suggest()
            assertEquals("tk next", p.action)
            // Both typing and taking the suggestion emit a text-changed event.
            assertEquals(listOf("tk a", "tk next"), texts)
        }
        l.unlisten()
    }

    @Test
    fun windowAltDigitTypesNothingAndSetTextPutsCaretAtEnd() {
        val ran = mutableListOf<Any?>()
        registered("tk" to H { listOf(ActionResult(result = ActionKeywordSuggestionResult(1, "tk next"), callbacks = listOf(
            ActionResultCallback(), ActionResultCallback(extendsWindowBehavior = NOTHING, showNotify = false, actionCallback = { ran += it })))) }) {
            TestApp.type("")
            lateinit var window: ActionWindow
            // The window is built and shown on the Swing event thread.
            SwingUtilities.invokeAndWait { window = ActionWindow(p).apply { isVisible = true } }
            val robot = Robot().apply { autoDelay = 100 }
            // Presses the keys in order, releases them in reverse, then waits for the event queue,
            // so key combinations work.
            fun keys(vararg k: Int) = robot.run { k.forEach(::keyPress); k.reversed().forEach(::keyRelease); waitForIdle(); delay(300) }
            // Waits for the window, then clicks inside it before typing.
            robot.run { delay(1500); mouseMove(window.x + 100, window.y + 28); mousePress(InputEvent.BUTTON1_DOWN_MASK); mouseRelease(InputEvent.BUTTON1_DOWN_MASK) }
            listOf(KeyEvent.VK_T, KeyEvent.VK_K).forEach { keys(it) }
            // Alt+2 runs the second callback, which the test expects to receive 1, and no 2 is
            // typed.
            keys(KeyEvent.VK_ALT, KeyEvent.VK_2)
            assertEquals(listOf<Any?>(1) to "tk", ran to p.action)
            keys(KeyEvent.VK_TAB)
            keys(KeyEvent.VK_X)
            // The typed x lands after the suggestion text, so setting the text left the caret at
            // its end.
            assertEquals("tk nextx", p.action)
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }
}
