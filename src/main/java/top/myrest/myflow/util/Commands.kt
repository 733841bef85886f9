/*
 * Splits a command line into words in one pass over its characters, tracking the open quote
 * character and whether a word has started.
 */
package top.myrest.myflow.util

object Commands {
    /**
     * 按空白拆分命令行，引号内的空白不拆分，引号本身去掉，例如 `a "b c"` 得到 [a, b c]
     */
    fun parse(command: String): MutableList<String> {
        val words = mutableListOf<String>()
        val word = StringBuilder()
        var quote: Char? = null
        // Whether a word has started is kept apart from its content, so an empty quoted pair still
        // gives a word: a "" gives [a, ""].
        var inWord = false
        for (c in command) {
            when {
                // Only the same character closes a quote, so "it's" keeps its apostrophe and gives
                // it's.
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> {
                    quote = c
                    inWord = true
                }

                quote == null && c.isWhitespace() -> {
                    if (inWord) words += word.toString()
                    word.clear()
                    inWord = false
                }

                else -> {
                    word.append(c)
                    inWord = true
                }
            }
        }
        // An unclosed quote does not fail: everything after it becomes the last word.
        if (inWord) words += word.toString()
        return words
    }
}
