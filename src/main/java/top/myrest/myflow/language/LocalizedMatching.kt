/*
 * Hands localized matching to the first plugin matcher whose isSupport accepts the content. It
 * returns that matcher's result, or the shared notMatched value.
 */
package top.myrest.myflow.language

import java.lang.ref.WeakReference
import top.myrest.myflow.plugin.Plugins

object LocalizedMatching {

    private var matcherCache: WeakReference<List<LocalizationMatcher>>? = WeakReference(null)

    val notMatched = LocalizationMatchResult(false, emptyList(), 0)

    fun isMatch(keyword: String, content: String): LocalizationMatchResult {
        // The matcher list is held weakly, so once it has been collected it is fetched from
        // Plugins again and cached anew.
        val matchers = matcherCache?.get() ?: let {
            val res = Plugins.getLocalizationMatchers()
            matcherCache = WeakReference(res)
            res
        }

        if (matchers.isNotEmpty()) {
            for (matcher in matchers) {
                // Later matchers are never consulted, even if the first one's result does not
                // match.
                if (matcher.isSupport(content)) {
                    return matcher.match(keyword, content)
                }
            }
        }

        return notMatched
    }

}
