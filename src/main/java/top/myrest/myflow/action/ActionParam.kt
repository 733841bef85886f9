/*
 * Holds the scene, raw text, keyword and typed arguments of one triggered action, and computes the
 * joined text forms of the arguments once, at construction. Each Arg turns its value into
 * strValue: a file gives its absolute path, a URL its string form, an image an empty string, and
 * anything else toString. resolvedAction puts each argument's own separator after every argument
 * except the last, so "a" with ',' followed by "b" gives "a,b". The limit is clamped: values from
 * 0 to 100 pass through unchanged, while -1 or 150 both give 100.
 */
package top.myrest.myflow.action

import java.io.File
import java.net.URL
import top.myrest.myflow.enumeration.ActionArgType
import top.myrest.myflow.enumeration.ActionKeywordScene

/**
 * 触发操作时携带的参数
 *
 * @param scene 当前操作场景类型
 * @param originAction 这次触发动作获取到的原始文本
 * @param keyword 触发操作时的关键词
 * @param args 触发参数列表
 */
data class ActionParam(
    val scene: ActionKeywordScene,
    val originAction: String,
    val keyword: String,
    val args: List<Arg>,
    private val limit: Int = -1,
) {
    /** 判断当前的关键词是不是任意触发 */
    val isAnyKeyword get() = keyword == "*"

    /** 所有参数的文本值合并，图片参数的文本值为空 */
    val resolvedArguments = args.joinToString(" ") { it.strValue }

    /** 所有参数的文本值合并，图片参数的文本值为空，且文本之间不使用空格连接 */
    val resolvedArgumentsWithoutWhitespace = args.joinToString("") { it.strValue }

    /** 所有参数的文本值合并，图片参数的文本值为空，且文本之间使用原本action触发词中的分隔符连接 */
    val resolvedAction =
        if (args.isEmpty()) ""
        else args.dropLast(1).joinToString("") { it.strValue + it.sep } + args.last().strValue

    /** 结果数量，如果设置了且不小于0和不大于100，则返回，否则一律返回100 */
    val sizeLimit = if (limit >= 0 && limit <= 100) limit else 100

    /**
     * 操作参数对象
     *
     * @param value 具体的值，它可以是以下类型，且与 type 对应：
     * - [top.myrest.myflow.enumeration.ActionArgType.Numerical]: [Long], [Double]
     * - [top.myrest.myflow.enumeration.ActionArgType.Text]: [String]
     * - [top.myrest.myflow.enumeration.ActionArgType.Image]: [java.awt.image.BufferedImage]
     * - [top.myrest.myflow.enumeration.ActionArgType.File]: [java.io.File]
     * - [top.myrest.myflow.enumeration.ActionArgType.Url]: [java.net.URL]
     * @param type 参数的类型
     */
    data class Arg(val value: Any, val type: ActionArgType, val sep: Char) {
        /** 值的文本化 */
        val strValue =
            if (type.isFile && value is File) value.absolutePath
            else if (type.isUrl && value is URL) value.toString()
            else if (type.isImage) ""
            else value.toString()

        /**
         * Prints strValue instead of the raw value, so an image argument shows an empty value and
         * the separator is left out.
         */
        override fun toString() = "Arg(value=$strValue, type=$type)"
    }

    /**
     * Leaves limit at its default of -1, so sizeLimit is 100 and every resolved string is empty.
     */
    companion object {
        /** 空参数 */
        val emptyParam = ActionParam(
            scene = ActionKeywordScene.MAIN,
            originAction = "",
            keyword = "",
            args = emptyList(),
        )
    }
}
