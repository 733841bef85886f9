package top.myrest.myflow.dev

object DevProps {
    /** 以 -Dmyflow.dev=true 启动时为开发模式 */
    fun isDev(): Boolean = System.getProperty("myflow.dev").toBoolean()
}
