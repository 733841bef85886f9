/*
 * Loads an external test plugin from the /test-plugin resource folder and checks what it
 * contributes: results, callbacks, a matcher, a translator, keywords and its class loader. The Tp
 * classes below are registered under the plugin's id and act as its handler, callback extension,
 * matcher and translator. The handler records the context class loader it runs under in
 * seenLoader, so tests can compare it with the plugin's loader. Each test calls load, and cleanUp
 * removes handlers, extensions, plugin info, config entries and the matcher cache afterward.
 */
package top.myrest.myflow.plugin

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp
import top.myrest.myflow.action.*
import top.myrest.myflow.actionwindow.ActionWindow
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.language.*

var seenLoader: ClassLoader? = null

/**
 * Accepts no argument or a string; with content it adds a wrapped copy result, followed by date,
 * save and time results scored 50, 40 and 30.
 */
class TpHandler : BaseDigestActionHandler() {
    override val argRequireMode = ActionArgMode.NOTHING to listOf(ActionArgType.STRING)
    override fun queryDigestAction(content: String) =
        ActionResultSelectionWrapper(basicCopyResult("c", result = content), "w", title = listOf("pick".plain))
    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        // Recorded at query time so a test can check that the handler runs under the plugin's
        // loader.
        seenLoader = Thread.currentThread().contextClassLoader
        // Date(1234567) is 1234567 ms after the epoch, or 1234 s after truncation; 6000000 ns in
        // the time result is 6 ms, shown as ".006".
        return super.queryArgAction(param) + ActionResult("d", score = 50, title = listOf("date".plain), result = Date(1234567)) +
            ActionResult("s", score = 40, title = listOf("save".plain), result = "saved".asSaveFileResult()) +
            ActionResult("t", score = 30, title = listOf("time".plain), result = LocalDateTime.of(2020, 1, 2, 3, 4, 5, 6000000))
    }
}

class TpExtension : ActionResultCallbackExtension {
    /**
     * Adds a "tp" callback only to Date results, carrying the loader that is current when
     * callbacks are built.
     */
    override fun isSupport(sourceResult: Any, finalResult: Any) = finalResult is Date
    override fun getExtendedCallbacks(sourceResult: Any, finalResult: Any) =
        listOf(ActionResultCallback(label = "tp", result = Thread.currentThread().contextClassLoader))
}

class TpMatcher : LocalizationMatcher {
    override fun isSupport(content: String) = content == "Test Plugin"
    /**
     * For content "Test Plugin", only the keyword "alias" matches.
     */
    override fun match(keyword: String, content: String) = LocalizationMatchResult(keyword == "alias", emptyList(), 1)
}

class TpTranslator : Translator {
    override val supportLanguages = listOf(LanguageType.ZH_CN, LanguageType.EN_US, LanguageType.JA_JP)
    /**
     * Appends ">" and the target name, so "hi" to EN_US gives "hi>EN_US".
     */
    override fun translate(text: String, source: LanguageType, target: LanguageType) = "$text>$target"
}

class ExternalPluginTest {
    private val id = "test.plugin"
    private val tp = "top.myrest.myflow.plugin.Tp"
    private val handler = tp + "Handler"
    private val props get() = AppInfo.runtimeProps
    private val provider get() = TestApp.provider
    /**
     * Reads the system clipboard as a string on every access.
     */
    private val clip get() = Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor)

    private fun load(): ParsedPluginInfo? {
        val path = File(javaClass.getResource("/test-plugin")!!.toURI()).path
        TestApp.provider
        // The path is on the config list only while loadExternalPlugins runs; a null result means
        // the plugin was not loaded.
        props.externalPluginPaths += path
        loadExternalPlugins()
        props.externalPluginPaths -= path
        return Plugins.getInfo(id)
    }

    private fun exec(idx: Int, label: String) =
        provider.execute(provider.state.results[idx].callbacks.indexOfFirst { it.label == label }, idx)

    /**
     * Clears the private static matcherCache by reflection so matchers are rebuilt on the next
     * lookup.
     */
    private fun resetMatchers() = LocalizedMatching::class.java.getDeclaredField("matcherCache").run {
        isAccessible = true
        set(null, null)
    }

    @AfterTest
    fun cleanUp() {
        Plugins.getInfo(id)?.let { info ->
            info.actionHandlerMap.values.forEach { h -> listOf("tp", "other").forEach { Actions.remove(it, h) } }
            info.callbackExtensionMap.values.forEach(ActionCallbackExtensions::remove)
            Plugins.removeInfo(id)
        }
        props.disabledPluginIds -= id
        props.userKeywords.remove(handler)
        props.translators.removeIf { it.service.startsWith(tp) }
        props.localizationMatchers.removeIf { it.service.startsWith(tp) }
        resetMatchers()
    }

    @Test
    fun loadsPluginWithResultsBundleAndLoader() {
        val info = load()!!
        // The tab in the argument must survive into the first result.
        assertEquals(listOf("abc\tdef", "date", "save", "time"), TestApp.type("tp abc\tdef"))
        val results = provider.state.results
        assertEquals(listOf(id), results.map { it.pluginId }.distinct())
        // The handler ran under the plugin's own class loader.
        assertEquals(info.classLoader, seenLoader)
        exec(0, "")
        assertEquals("abc\tdef", clip)
        provider.select(1)
        assertEquals("pick", results[0].getTitleString())
        assertEquals(info.classLoader, results[1].callbacks.first { it.label == "tp" }.result)
        // The plugin bundle's "greet" entry has been translated to EN_US by the plugin translator.
        assertEquals("hi>EN_US", (info.languageBundle as Map<*, *>)["greet"])
        assertEquals(id, Plugins.getActionHandler(handler)!!.pluginId)
        assertEquals(listOf("tp"), Plugins.getKeywordProps(handler)!!.keywords)
    }

    @Test
    fun disabledIdKeepsPluginOut() {
        props.disabledPluginIds += id
        // A disabled id keeps the plugin unloaded, so "tp" finds nothing.
        assertEquals(null, load())
        assertEquals(emptyList(), TestApp.type("tp x"))
    }

    @Test
    fun userKeywordReplacesDeclaredOne() {
        // The user keyword "other" replaces the declared "tp", so only "other x" yields the four
        // results.
        props.userKeywords[handler] = listOf("other")
        load()
        assertEquals(emptyList(), TestApp.type("tp x"))
        assertEquals(4, TestApp.type("other x").size)
    }

    @Test
    fun helpFindsPluginByMatcherAlias() {
        load()
        // Clearing the cache after loading lets help build its matchers with TpMatcher, which maps
        // "alias" to the plugin.
        resetMatchers()
        assertEquals(listOf("Open Test Plugin documentation"), TestApp.type("help alias"))
    }

    @Test
    fun nonEnglishNameIsTranslatedByPluginTranslator() {
        val spec = load()!!.specification
        val lang = props.language
        props.language = LanguageType.ZH_CN
        try {
            // Under ZH_CN, the name "Tp" comes back through TpTranslator as "Tp>ZH_CN".
            assertEquals("Tp>ZH_CN", spec.getPluginName())
        } finally {
            props.language = lang
        }
    }

    @Test
    fun appBundleInOtherLanguageIsTranslated() {
        load()
        // A bundle marked ZH_CN must come out translated to EN_US, giving "x>EN_US".
        val bundle = LanguageBundle().apply { languageType = LanguageType.ZH_CN; dateAction.copyDatetime = "x" }
        translate(bundle)
        assertEquals("x>EN_US", bundle.dateAction.copyDatetime)
    }

    @Test
    fun dateResultCopiesDatetimeAndEpochs() {
        load()
        TestApp.type("tp")
        val b = AppInfo.currLanguageBundle.dateAction
        exec(0, b.copyDatetime)
        // Formats the date in the local time zone the same way, rather than using a fixed string.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date(1234567)), clip)
        exec(0, b.copyEpochSecond)
        // 1234567 ms / 1000 = 1234 s.
        assertEquals("1234", clip)
        exec(0, b.copyEpochMilli)
        assertEquals("1234567", clip)
        // With no argument there is no digest result, so indexes 0, 1 and 2 are the date, save and
        // time results.
        exec(2, b.copyDatetime)
        assertEquals("2020-01-02 03:04:05.006", clip)
    }

    @Test
    fun saveAsWritesTheChosenFile() {
        load()
        TestApp.type("tp")
        val target = File(createTempDirectory().toFile(), "out.txt")
        SwingUtilities.invokeAndWait {
            // The replacement window's save chooser returns target, so save-as writes there
            // without showing a dialog.
            AppInfo.actionWindow = object : ActionWindow(provider) {
                override fun showFileChooser(isSave: Boolean) = if (isSave) listOf(target) else emptyList()
            }
        }
        exec(1, AppInfo.currLanguageBundle.shared.saveAsFile)
        assertEquals("saved", target.readText())
    }

    @Test
    fun digestReadsFileArgAsUtf8() {
        load()
        // Non-ASCII text written by Kotlin's writeText, which defaults to UTF-8, must come back
        // unchanged as the digest result.
        val file = File(createTempDirectory().toFile(), "in.txt").apply { writeText("é ü") }
        TestApp.type("tp ${file.path}")
        assertEquals("é ü", provider.state.results[0].result)
    }
}
