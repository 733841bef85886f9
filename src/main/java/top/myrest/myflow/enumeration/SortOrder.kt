/*
 * Two positions, FRONT and LAST; this is separate from Nitrite's SortOrder, which Page uses.
 */
package top.myrest.myflow.enumeration

/**
 * 回调的排序位置, 未指定的回调排在两者之间
 */
enum class SortOrder {
    FRONT,
    LAST,
}
