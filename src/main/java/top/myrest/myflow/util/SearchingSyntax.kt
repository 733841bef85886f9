/*
 * Builds query text for Nitrite full-text search and splits a result title into highlighted and
 * plain parts with a score. fuzzyKeyword produces space-joined words, optionally ending in *.
 * highlightTitle takes that same form back: it splits on spaces and strips the *. It scores word
 * hits as 100 minus the first hit position, a fallback in-order character match as 50, and
 * anything else as not matched.
 */
package top.myrest.myflow.util

import top.myrest.myflow.action.highlight
import top.myrest.myflow.action.plain
import top.myrest.myflow.language.LocalizationMatchResult
import top.myrest.myflow.language.LocalizedMatching

object SearchingSyntax {

    /** Nitrite 全文索引拆分单词用的分隔符 */
    private val delimiters = " \t\n\r\u000c+*%&/()?'!,.;-_#@|^{}[]<>`\"=:~\\".toCharArray()

    /**
     * 把输入变成 Nitrite 全文检索能用的关键词: 在分隔符处拆成单词 (索引中的单词是小写的, ignoreCase 时转小写),
     * 以空格连接, 检索时任一单词匹配即可; active 表示仍在输入, 只有一个单词时按前缀匹配 (Nitrite 不支持多个单词带通配符)
     */
    fun fuzzyKeyword(keyword: String, ignoreCase: Boolean, active: Boolean): String {
        // Empty pieces between neighbouring delimiters are dropped. Foo-Bar baz with ignoreCase
        // becomes [foo, bar, baz].
        val words = keyword.split(*delimiters).filter { it.isNotEmpty() }.map { if (ignoreCase) it.lowercase() else it }
        // An active single word gets a prefix star: Fo becomes fo*. An empty keyword gives an
        // empty string.
        return if (active && words.size == 1) words.first() + "*" else words.joinToString(" ")
    }

    /**
     * 在 text 中标出 keyword (忽略大小写和通配符 *): 标出每个单词第一次出现的位置; 一个也没有时按顺序标出 keyword
     * 的每个字符; 都不匹配时不标出
     */
    fun highlightTitle(keyword: String, text: String): LocalizationMatchResult {
        val words = keyword.split(' ').map { it.trim('*') }.filter { it.isNotEmpty() }
        // An empty keyword matches with score 0 and the whole text plain.
        if (words.isEmpty()) return LocalizationMatchResult(true, listOf(text.plain), 0)
        val marks = BooleanArray(text.length)
        words.forEach { word ->
            val start = text.indexOf(word, ignoreCase = true)
            // Marks from different words can overlap; they are simply combined.
            if (start >= 0) marks.fill(true, start, start + word.length)
        }
        // bar in foobar starts at 3, giving 97. When nothing is marked, indexOf gives -1, but that
        // score is replaced below.
        var score = 100 - marks.indexOf(true)
        if (marks.none { it }) {
            // The fallback matches the joined keyword characters in order: fb against foo bar
            // marks 0 and 4 and scores 50.
            val chars = words.joinToString("")
            var i = 0
            for ((idx, c) in text.withIndex()) {
                if (i < chars.length && c.equals(chars[i], ignoreCase = true)) {
                    marks[idx] = true
                    i++
                }
            }
            // When not every character is found, including on empty text, the result is not
            // matched and the title is shown plain.
            if (i < chars.length) return LocalizedMatching.notMatched.copy(titles = listOf(text.plain))
            score = 50
        }
        val titles = mutableListOf<top.myrest.myflow.action.ActionResultTitle>()
        var from = 0
        // Cuts the text wherever the mark flips, or at its end: foobar with bar gives foo plain
        // and bar highlighted.
        for (idx in 1..text.length) {
            if (idx == text.length || marks[idx] != marks[from]) {
                val part = text.substring(from, idx)
                titles += if (marks[from]) part.highlight else part.plain
                from = idx
            }
        }
        return LocalizationMatchResult(true, titles, score)
    }
}
