/*
 * Detects and escapes ISO control characters in text, with tab optionally treated as an ordinary
 * character.
 */
package top.myrest.myflow.action

/**
 * 是否含有控制字符 (制表符 includeTab 为 false 时不算)
 */
fun String.controlChar(includeTab: Boolean): Boolean = any { it.isISOControl() && (includeTab || it != '\t') }

/**
 * 把控制字符写成转义形式, 如换行写成 \n
 */
fun String.escapeControlChar(includeTab: Boolean): String = buildString {
    for (c in this@escapeControlChar) {
        when {
            c == '\t' && !includeTab -> append(c)
            c == '\t' -> append("\\t")
            c == '\n' -> append("\\n")
            c == '\r' -> append("\\r")
            c.isISOControl() -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
    }
}
