package top.myrest.myflow.enumeration

/**
 * 回调执行时，在 actionCallback 之前对结果值做的操作
 */
enum class ActionMethod {
    /** 把值放入操作文本 */
    SET_TO_ACTION_TEXT,

    /** 用浏览器打开值 */
    OPEN_URL,

    /** 复制值的文本 */
    COPY_RESULT,
}
