package top.myrest.myflow.component

/**
 * 操作窗口中的一个输入位置, 聚焦会话和窗口状态以 pinId 区分
 */
data class ActionKeywordPin(val pinId: String)
