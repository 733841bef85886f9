package top.myrest.myflow.action

import java.util.regex.Pattern
import org.dizitart.no2.objects.filters.ObjectFilters
import top.myrest.myflow.component.Composes
import top.myrest.myflow.db.BaseRepo
import top.myrest.myflow.db.Page
import top.myrest.myflow.util.oneYearMillis

internal object FocusedActionHistoryRepo : BaseRepo<String, FocusedActionHistoryDoc>(FocusedActionHistoryDoc::class.java) {
    fun saveHistory(handler: String) {
        val action = Composes.actionWindowProvider?.action?.trim()
            ?: ""
        // An absent or blank action is not recorded.
        if (action.isEmpty()) return

        val now = System.currentTimeMillis()
        // The id is "handler:action", so repeating an action overwrites its entry and refreshes
        // lastAt.
        saveDocById(FocusedActionHistoryDoc("$handler:$action", now))
        // Every save also prunes entries older than one year.
        removeBy(ObjectFilters.lt("lastAt", now - oneYearMillis))
    }

    /**
     * Full-text match on id, newest first, first page of size limit. Nitrite's text filter matches any word of
     * the search text, and the handler's words ("top", "myrest", ...) would match the entries of every handler, so
     * the handler before ':' is matched as the id's prefix and only the words after it are searched.
     */
    fun getBy(keyword: String, limit: Int): List<FocusedActionHistoryDoc> {
        val prefix = "^" + Pattern.quote(keyword.substringBefore(':') + ":")
        val words = keyword.substringAfter(':', "")
        // the handler's words are in the index too, so a word must also begin a word of the action
        val inAction = words.split(' ').filter { it.isNotEmpty() }.joinToString("|") {
            Pattern.quote(it.removeSuffix("*")) + if (it.endsWith("*")) "" else "([^\\p{L}\\p{N}]|$)"
        }
        return getBy(
            if (words.isBlank()) ObjectFilters.regex("id", prefix)
            else ObjectFilters.and(ObjectFilters.regex("id", "$prefix(?i:(.*[^\\p{L}\\p{N}])?($inAction))"), ObjectFilters.text("id", words)),
            Page(1, limit).sortByDesc("lastAt")
        )
    }
}
