package top.myrest.myflow.enumeration

/**
 * 参数要求模式, NOTHING 表示可以不带参数
 */
enum class ActionArgMode {
    NOTHING,
}
