/*
 * Builds the help entries for the help action: with no argument it offers a link to the app's
 * guide documentation, and with an argument it offers one documentation link per plugin whose name
 * matches. queryArgAction is the only entry point. It takes the typed text from
 * param.resolvedArguments and returns ActionResult items. Each item carries a single OPEN_URL
 * callback that opens its URL and leaves the action window with an empty list.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.internal.StabilityInferred
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionArgMode
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.SearchingSyntax
import top.myrest.myflow.util.singleList

class OpenHelpActionHandler : ActionRequireArgHandler() {
    /**
     * Declares the argument this handler takes as a single STRING value, combined with the NOTHING
     * argument mode.
     */
    override val argRequireMode: Pair<ActionArgMode, List<ActionArgType>> =
        ActionArgMode.NOTHING to singleList(ActionArgType.STRING)

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        val action = param.resolvedArguments
        // A blank argument, including whitespace only, skips the plugin search and yields exactly
        // one result for the guide document.
        if (action.isBlank()) {
            return listOf(
                ActionResult(
                    actionId = "app.help",
                    score = 100,
                    logo = "logos/guide.png",
                    title = listOf(
                        AppInfo.currLanguageBundle.shared.open.plain,
                        separateByBundledLanguage,
                        "RunFlow".plain,
                        separateByBundledLanguage,
                        AppInfo.currLanguageBundle.shared.documentation.plain,
                    ),
                    result = AppInfo.guideDocUrl,
                    callbacks = singleCallback(
                        result = AppInfo.guideDocUrl,
                        actionMethod = ActionMethod.OPEN_URL,
                        actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST
                    ),
                )
            )
        } else {
            // Each plugin returned by the name search becomes one result, so no matches gives an
            // empty list.
            return Plugins.searchByName(action).map {
                val spec = it.specification
                val title =
                    AppInfo.currLanguageBundle.shared.open + AppInfo.currLanguageBundle.wordSep + spec.getPluginName() + AppInfo.currLanguageBundle.wordSep + AppInfo.currLanguageBundle.shared.documentation
                // Only a Chinese runtime language keeps its own href language, and every other
                // language falls back to the EN_US page.
                val lang =
                    if (AppInfo.runtimeProps.language.isChinese()) AppInfo.runtimeProps.language.toHrefLang() else LanguageType.EN_US.toHrefLang()
                // For example, a plugin with id "x" on a Chinese runtime gets the URL
                // host/<chinese hrefLang>/store/plugin?id=x.
                val url = "${AppInfo.versionProps.host}/${lang}/store/plugin?id=${spec.id}"
                // The action id is prefixed with "help:" and the plugin id, which keeps results
                // for different plugins apart. The title highlights the typed text inside the
                // localized phrase "open <plugin name> documentation".
                ActionResult(
                    actionId = "help:${spec.id}",
                    score = 100,
                    logo = Composes.resolveLogo(spec.id, null, spec.logo).first,
                    title = SearchingSyntax.highlightTitle(action, title).titles,
                    result = url,
                    callbacks = singleCallback(
                        result = url,
                        actionMethod = ActionMethod.OPEN_URL,
                        actionWindowBehavior = ActionWindowBehavior.EMPTY_LIST
                    ),
                )
            }
        }
    }
}
