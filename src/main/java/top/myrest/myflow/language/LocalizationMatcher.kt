package top.myrest.myflow.language

/**
 * 本地化匹配器
 *
 * 适用于本地化文本，插件开发者可自定义匹配实现
 *
 */
interface LocalizationMatcher {

    /**
     * 是否支持此匹配器处理指定本地化文本
     *
     * @param content 命令提示内容
     */
    fun isSupport(content: String): Boolean

    /**
     * 匹配并处理本地化文本
     * 仅在[isSupport]返回true的情况下此方法会被调用
     *
     * 参数content是使用[isSupport]判断为true的命令提示内容
     *
     */
    fun match(keyword: String, content: String): LocalizationMatchResult

}
