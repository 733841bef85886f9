/*
 * Names where an action keyword applies; MAIN is its only value.
 */
package top.myrest.myflow.enumeration

enum class ActionKeywordScene {
    /** 主操作窗口 */
    MAIN,
}
