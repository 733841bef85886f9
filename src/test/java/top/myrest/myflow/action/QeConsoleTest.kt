/*
 * Tests the qe script console. Before each test, the temp directory is stored as the console's
 * working directory in paramMap and the console is entered. After each test the console is left,
 * with a check that the last working directory was saved and the previous setting restored. run
 * types a script, executes it, waits for output and renders it offscreen to read its text. The
 * tests cover expressions, script files with arguments, errors, file suggestions and history.
 */
package top.myrest.myflow.action

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ql.util.express.DefaultContext
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp

class QeConsoleTest {
    private val key = "top.myrest.myflow.builtin.Qlexpress"
    private val p = TestApp.provider
    private val old = AppInfo.runtimeProps.paramMap[key]
    /**
     * The canonical path lets comparisons with the paths the console shows match exactly.
     */
    private val dir = createTempDirectory("qe").toFile().canonicalFile

    @BeforeTest
    fun enter() {
        // Set before entering, so the console starts in dir and shows it as the placeholder.
        AppInfo.runtimeProps.paramMap[key] = dir.path
        TestApp.type("qe")
        // Runs the first callback of the result whose actionId is qe.
        p.execute(0, p.state.results.indexOfFirst { it.actionId == "qe" })
        assertEquals(dir.path, p.state.placeholder)
    }

    @AfterTest
    fun exit() {
        // The placeholder is read before exit, because exit must save it back under key.
        val label = p.state.placeholder
        TestApp.type("exit")
        p.execute()
        // After exit, the pin has no focused action left.
        assertNull(Actions.getFocusedData(p.pin.pinId))
        assertEquals(label, AppInfo.runtimeProps.paramMap[key])
        if (old == null) AppInfo.runtimeProps.paramMap.remove(key) else AppInfo.runtimeProps.paramMap[key] = old
    }

    private fun run(script: String): String {
        TestApp.type(script)
        // The first result is the execute entry for the typed script.
        assertEquals("Execute script", p.state.results[0].subtitle)
        p.execute(0, 0)
        // Executing clears the action text.
        assertEquals("", p.action)
        val end = System.currentTimeMillis() + 10000
        // Polls every 20 ms until a single result with content appears, for at most 10 seconds.
        while (p.state.results.singleOrNull()?.content == null && System.currentTimeMillis() < end) Thread.sleep(20)
        // Renders the result's content in a 600 by 400 offscreen scene.
        val scene = ImageComposeScene(600, 400, content = { p.state.results.single().content!!(false) })
        scene.render()
        // Joins the Text semantics of every node, one per line.
        return scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(true) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString("\n") { it.text }
            .also { scene.close() }
    }

    private fun history() = p.state.results.filter { it.subtitle == "From history" }.map { it.getTitleString() }

    /**
     * File suggestions are suggestion results that do not carry the history logo.
     */
    private fun files() = p.state.results.filter { it.logo != "logos/history.png" && it.result is ActionKeywordSuggestionResult<*> }

    /**
     * Runs the result's callback with an empty label, which the tests use for picking.
     */
    private fun pick(r: ActionResult) = p.execute(r.callbacks.indexOfFirst { it.label.isEmpty() }, p.state.results.indexOf(r))

    @Test
    fun expressionAndScriptFile() {
        assertEquals("3", run("1+2"))
        val f = File(dir, "calc.ql").apply { writeText("Integer.parseInt(arg0) * Integer.parseInt(arg1)") }
        // A bare file name is found in the working directory, and 3 and 4 are passed as arg0 and
        // arg1.
        assertEquals("12", run("calc.ql 3 4"))
        // An absolute script path works too.
        assertEquals("12", run("${f.path} 3 4"))
    }

    @Test
    fun errorKeepsConsoleUsable() {
        // Calls the handler directly to get the expected error text for the incomplete expression.
        val err = QeActionHandler.execute("1+", DefaultContext()) as String
        assertFalse(err.isBlank())
        assertEquals(err, run("1+"))
        // After an error, the next script still runs.
        assertEquals("3", run("1+2"))
    }

    @Test
    fun fileSuggestions() {
        File(dir, "sub").mkdir()
        File(dir, "a.txt").createNewFile()
        // A sibling directory whose name begins with dir's name, for testing path-prefix input.
        val other = File(dir.path + "x").apply { mkdir() }
        TestApp.type("")
        // Empty input lists the working directory's entries, prefixed with ./.
        assertEquals(setOf("./a.txt", "./sub"), files().map { (it.result as ActionKeywordSuggestionResult<*>).suggestion }.toSet())
        TestApp.type("s")
        // Typed text filters the entries by name.
        assertEquals(listOf("sub"), files().map { it.getTitleString() })
        TestApp.type(".")
        // . gives the working directory's own canonical path first.
        assertEquals(dir.canonicalPath, files()[0].getTitleString())
        TestApp.type(other.path)
        assertEquals(other.path, files()[0].getTitleString())
        TestApp.type("a")
        // Picking a file puts its relative path into the text.
        pick(files()[0])
        assertEquals("./a.txt", p.action)
        TestApp.type("")
        pick(files().first { it.getTitleString() == "sub" })
        // Picking a directory makes it the working directory and clears the text.
        assertEquals(File(dir, "sub").path, p.state.placeholder)
        assertEquals("", p.action)
        TestApp.type("/")
        pick(files()[0])
        TestApp.type("")
        // After picking the first suggestion for /, the listing includes tmp.
        assertTrue("tmp" in files().map { it.getTitleString() })
        other.delete()
    }

    @Test
    fun histories() {
        // Seeds an entry with lastAt 0 under this handler's id prefix.
        FocusedActionHistoryRepo.saveDocById(FocusedActionHistoryDoc("${QeActionHandler::class.java.name}:old", 0))
        run("1+2")
        run("max(3,4)")
        TestApp.type("")
        // History shows the newest entry first.
        assertEquals(listOf("max(3,4)", "1+2"), history().take(2))
        // Running scripts leaves no entry with lastAt 0.
        assertTrue(FocusedActionHistoryRepo.repository.find().none { it.lastAt == 0L })
        TestApp.type("1+2")
        // Text equal to an entry hides that entry.
        assertFalse("1+2" in history())
        TestApp.type("m")
        // Typed text filters the history.
        assertEquals(listOf("max(3,4)"), history())
        TestApp.type("")
        p.execute(p.state.results[0].callbacks.indexOfFirst { it.label == "Pick" }, 0)
        // Pick puts the entry into the text.
        assertEquals("max(3,4)", p.action)
        TestApp.type("")
        p.execute(p.state.results[0].callbacks.indexOfFirst { it.label == "Remove" }, 0)
        // Remove drops the newest entry, so 1+2 becomes first.
        assertEquals("1+2", history()[0])
    }
}
