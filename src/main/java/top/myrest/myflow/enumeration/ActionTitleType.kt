/*
 * Enumerates the title kinds: highlighted, plain and subtitle.
 */
package top.myrest.myflow.enumeration

enum class ActionTitleType {
    HIGHLIGHT_TITLE,
    PLAIN_TITLE,
    SUBTITLE,
}
