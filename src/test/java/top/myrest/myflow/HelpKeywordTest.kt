/*
 * Tests the help keyword. Alone, it gives one result that opens the guide URL. With text, it lists
 * every running plugin whose name contains the text, ignoring case. Each result opens that
 * plugin's store page by id, with the matched part highlighted.
 */
package top.myrest.myflow

import kotlin.test.Test
import kotlin.test.assertEquals
import top.myrest.myflow.enumeration.ActionMethod.OPEN_URL
import top.myrest.myflow.enumeration.ActionTitleType.HIGHLIGHT_TITLE
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.plugin.ParsedPluginInfo
import top.myrest.myflow.plugin.PluginSpecification
import top.myrest.myflow.plugin.Plugins

class HelpKeywordTest {
    /**
     * Pairs each result with the method and result of its first callback.
     */
    private fun opened() = TestApp.provider.state.results.map { r -> r.callbacks[0].let { it.actionMethod to it.result } }

    @Test
    fun helpAloneOpensTheGuide() {
        assertEquals(listOf("Open RunFlow documentation"), TestApp.type("help"))
        assertEquals(listOf(OPEN_URL to AppInfo.guideDocUrl), opened())
    }

    @Test
    fun helpTextListsPluginsWhoseNameHoldsIt() {
        val spec = PluginSpecification().apply {
            // The spec is stored directly as running, so no plugin code has to load.
            id = "test.guilt"; name = "Guilty Tools"; version = "1"; compatibleVersion = PluginSpecification.CompatibleVersion(1, 9)
        }
        Plugins.putInfo(ParsedPluginInfo(path = "", specification = spec, state = PluginState.RUNNING))
        try {
            val url = AppInfo.versionProps.host + "/en-us/store/plugin?id="
            // uil occurs in both Built-in and Guilty Tools. The titles are sorted because their
            // order is not tested.
            assertEquals(listOf("Open Built-in documentation", "Open Guilty Tools documentation"), TestApp.type("help uil").sorted())
            assertEquals(setOf(OPEN_URL to url + "top.myrest.myflow.builtin", OPEN_URL to url + spec.id), opened().toSet())
            // Only the matched part uil is highlighted in each title.
            assertEquals(listOf(listOf("uil"), listOf("uil")), TestApp.provider.state.results.map { r -> r.title.filter { it.type == HIGHLIGHT_TITLE }.map { it.text } })
            // The search ignores case, and gUILTY matches only the test plugin.
            assertEquals(listOf("Open Guilty Tools documentation"), TestApp.type("help gUILTY"))
            // Text that matches no plugin name gives no results.
            assertEquals(listOf(), TestApp.type("help zzq"))
        } finally {
            // Removed in finally so later tests do not see the plugin.
            Plugins.removeInfo(spec.id)
        }
    }
}
