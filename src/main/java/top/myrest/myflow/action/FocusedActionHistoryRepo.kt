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
        val prefix = ObjectFilters.regex("id", "^" + Pattern.quote(keyword.substringBefore(':') + ":"))
        val words = keyword.substringAfter(':', "")
        return getBy(
            if (words.isBlank()) prefix else ObjectFilters.and(prefix, ObjectFilters.text("id", words)),
            Page(1, limit).sortByDesc("lastAt")
        )
    }
}
