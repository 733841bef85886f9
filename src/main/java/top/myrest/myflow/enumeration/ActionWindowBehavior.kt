/*
 * Four choices, ranging from NOTHING to hiding the window when it is not pinned.
 */
package top.myrest.myflow.enumeration

/**
 * 回调执行后操作窗口的行为
 */
enum class ActionWindowBehavior {
    NOTHING,

    /** 以当前文本重新查询 */
    REFRESH_LIST,

    /** 清空文本和结果 */
    EMPTY_LIST,

    /** 未固定时隐藏窗口 */
    HIDE_IF_POSSIBLE,
}
