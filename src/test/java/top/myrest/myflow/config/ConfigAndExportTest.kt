/*
 * Covers config and database persistence. A child JVM checks which language text the app starts on
 * when the configured language has no file of its own. The YAML config is written, read back, and
 * reset when damaged. Focused-action histories are exported to JSON and then imported into a
 * separate database. The top-level main is what the child process runs, and the tests restore the
 * shared app state they change in finally blocks.
 */
package top.myrest.myflow.config

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import com.fasterxml.jackson.core.io.JsonEOFException
import org.dizitart.no2.IndexType
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp
import top.myrest.myflow.startApp
import top.myrest.myflow.action.FocusedActionHistoryDoc
import top.myrest.myflow.action.FocusedActionHistoryRepo
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.db.NitriteJsonExporter
import top.myrest.myflow.db.NitriteJsonImporter
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.util.Jackson

/** the start in a JVM of its own, on the app folder that the test wrote: prints the bundle's text for "open" */
fun main() {
    // Starts the app on the folder given by myflow.appDir and prints one line for the parent to
    // read; exitProcess ends the JVM even if app threads are still running.
    startApp()
    println(AppInfo.currLanguageBundle.shared.open)
    exitProcess(0)
}

class ConfigAndExportTest {
    @Test
    fun languageWithoutFileStartsOnShippedEnglishThatAPluginTranslates() {
        val dir = createTempDirectory().toFile()
        val plugin = File(javaClass.getResource("/test-plugin")!!.toURI()).path
        // JA_JP together with the test plugin on the plugin path; the expected "Open>JA_JP" is the
        // English "Open" run through the plugin translator, which appends ">" and the target.
        File(dir, "config.yml").writeText("language: JA_JP\nexternalPluginPaths: [\"$plugin\"]\n")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Uses the same Java binary and classpath; ConfigAndExportTestKt is the Kotlin file class
        // that holds main, and stderr is discarded so only stdout is read.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Dmyflow.appDir=$dir", "top.myrest.myflow.config.ConfigAndExportTestKt")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // readLines blocks until the child closes stdout, so this sees its final line.
        assertEquals("Open>JA_JP", process.inputStream.bufferedReader().readLines().lastOrNull())
        dir.deleteRecursively()
    }

    @Test
    fun configRoundTripAndDamagedFileReset() {
        TestApp.provider
        // Kept so that finally can put the live config back both in memory and on disk.
        val saved = AppInfo.runtimeProps
        try {
            // Sets a value in each map and list field so the round trip covers non-default content
            // in all of them.
            val props = ConfigProps().apply {
                hotkeyTriggers["ALT+Q"] = ConfigProps.HotkeyPair(false, "x.Handler")
                userKeywords["x.Handler"] = listOf("xx", "yy")
                cornerTriggers[CornerType.TOP_LEFT] = "y.Handler"
                paramMap["dir"] = "/tmp"
                @Suppress("DEPRECATION")
                translators.add(ConfigProps.TranslatorPriority("t.Translator", false))
            }
            AppInfo.runtimeProps = props
            ConfigProps.write()
            ConfigProps.load()
            assertEquals(props, AppInfo.runtimeProps)
            assertNotEquals(ConfigProps(), AppInfo.runtimeProps)
            assertEquals("t.Translator", AppInfo.runtimeProps.translators.single().service)

            // Invalid YAML, because the flow sequence is never closed.
            AppInfo.configurationFile.writeText("language: [broken")
            ConfigProps.load()
            // A damaged file makes load fall back to defaults, and the next line checks that the
            // file itself was rewritten with them.
            assertEquals(ConfigProps(), AppInfo.runtimeProps)
            assertEquals(ConfigProps(), Jackson.yamlMapper.readValue(AppInfo.configurationFile, ConfigProps::class.java))
        } finally {
            AppInfo.runtimeProps = saved
            ConfigProps.write()
        }
    }

    @Test
    fun exportAndImportHistories() {
        TestApp.provider
        val handler = "test.Export"
        // Two ids share the handler prefix, so the prefix searches below can tell them apart.
        FocusedActionHistoryRepo.saveDocById(FocusedActionHistoryDoc("$handler:max(3,4)", 2))
        FocusedActionHistoryRepo.saveDocById(FocusedActionHistoryDoc("$handler:1+2", 1))
        val dir = createTempDirectory().toFile()
        NitriteJsonExporter.exportTo(dir)
        // Keeps the app's database handle so it can be restored after switching to the imported
        // one.
        val appDb = MyDb.db
        try {
            MyDb.open(File(dir, "imported.db"))
            // An empty file makes the importer fail with Jackson's end-of-input error rather than
            // import nothing.
            assertFailsWith<JsonEOFException> { NitriteJsonImporter.importFrom(File(dir, "empty.json").apply { writeText("") }) }
            val json = File(dir, "myflow.json")
            // Prepends an entry of unknown type with nested data to the exported array; the
            // histories must still be imported.
            json.writeText(json.readText().replaceFirst("[", "[ {\"type\":\"x.Unknown\",\"data\":[{\"key\":1,\"value\":{\"a\":{\"b\":1}}}]},"))
            NitriteJsonImporter.importFrom(json)
            // "test.Export:max" matches only max(3,4), while the bare prefix returns both,
            // max(3,4) first.
            assertEquals(listOf("$handler:max(3,4)"), FocusedActionHistoryRepo.getBy("$handler:max", 10).map { it.id })
            assertEquals(listOf("$handler:max(3,4)", "$handler:1+2"), FocusedActionHistoryRepo.getBy("$handler:", 10).map { it.id })
            // Import must also recreate the fulltext index on id.
            assertTrue(FocusedActionHistoryRepo.repository.listIndices().any { it.field == "id" && it.indexType == IndexType.Fulltext })
        } finally {
            // Closes the imported database, restores the app's, and removes the two test histories
            // from it.
            MyDb.close()
            MyDb.db = appDb
            FocusedActionHistoryRepo.removeById("$handler:max(3,4)")
            FocusedActionHistoryRepo.removeById("$handler:1+2")
        }
    }
}
