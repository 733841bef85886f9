package top.myrest.myflow.util

import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.language.LocalizationMatchResult
import top.myrest.myflow.language.LocalizedMatching

object SearchingSyntax {

    /**
     * 全文检索用的关键词: TODO
     */
    fun fuzzyKeyword(keyword: String, ignoreCase: Boolean, active: Boolean): String {
        return keyword
    }

    /**
     * 在 text 中标出 keyword: 连续出现时标出第一处, 否则按顺序标出 keyword 的每个字符; 都不匹配时不标出
     */
    fun highlightTitle(keyword: String, text: String): LocalizationMatchResult {
        if (keyword.isEmpty()) return LocalizationMatchResult(true, listOf(text.plain), 0)
        val start = text.indexOf(keyword, ignoreCase = true)
        if (start >= 0) {
            val end = start + keyword.length
            val titles = listOf(text.substring(0, start).plain, text.substring(start, end).highlight, text.substring(end).plain)
            return LocalizationMatchResult(true, titles.filter { it.text.isNotEmpty() }, 100 - start)
        }
        val marks = BooleanArray(text.length)
        var i = 0
        for ((idx, c) in text.withIndex()) {
            if (i < keyword.length && c.equals(keyword[i], ignoreCase = true)) {
                marks[idx] = true
                i++
            }
        }
        if (i < keyword.length) return LocalizedMatching.notMatched.copy(titles = listOf(text.plain))
        val titles = mutableListOf<top.myrest.myflow.action.ActionResultTitle>()
        var from = 0
        for (idx in 1..text.length) {
            if (idx == text.length || marks[idx] != marks[from]) {
                val part = text.substring(from, idx)
                titles += if (marks[from]) part.highlight else part.plain
                from = idx
            }
        }
        return LocalizationMatchResult(true, titles, 50)
    }
}
