package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import com.fasterxml.jackson.annotation.JsonIgnore
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionTitleType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.SortOrder

/**
 * 一条操作结果
 *
 * @param actionId 结果的id
 * @param pluginId 生成结果的插件id
 * @param score 排序分数, 越大越靠前
 * @param logo 图标: 资源路径, 文件, 链接或 [ImageVector]
 * @param title 标题
 * @param subtitle 副标题
 * @param result 结果值, 回调未指定值时使用它 (若是 [ActionKeywordResultWrapper] 则使用其内部的值)
 * @param callbacks 可执行的回调, 第一个为默认回调
 * @param content 自定义显示的内容, 代替标题和副标题
 * @param contentHeight [content] 的高度, 为空或小于 0 时自适应
 * @param executedCallback 任一回调执行后的回调
 */
open class ActionResult(
    val actionId: String = "",
    var pluginId: String = "",
    val score: Int = 60,
    open val logo: Any? = null,
    open val title: List<ActionResultTitle> = emptyList(),
    open val subtitle: String = "",
    open val result: Any? = null,
    open val callbacks: List<ActionResultCallback> = emptyList(),
    @get:JsonIgnore
    open val content: (@Composable (Boolean) -> Unit)? = null,
    open val contentHeight: Int? = null,
    open val executedCallback: ((Any) -> Unit)? = null,
) {
    /** 是否为操作窗口中被选中的结果 */
    var selected = false

    /**
     * 参数为空的保留原值 (logo, result, content, contentHeight, executedCallback 除外)
     */
    open fun copy(
        logo: Any? = this.logo,
        title: List<ActionResultTitle>? = this.title,
        subtitle: String? = this.subtitle,
        result: Any? = this.result,
        callbacks: List<ActionResultCallback>? = this.callbacks,
        content: (@Composable ((Boolean) -> Unit))? = this.content,
        contentHeight: Int? = this.contentHeight,
        score: Int? = this.score,
        executedCallback: ((Any) -> Unit)? = this.executedCallback,
    ): ActionResult = ActionResult(
        actionId, pluginId, score ?: this.score, logo, title ?: this.title, subtitle ?: this.subtitle, result,
        callbacks ?: this.callbacks, content, contentHeight, executedCallback
    )

    open fun getTitleString(): String = title.joinToString("") { it.text }
}

/**
 * 标题的一段文本
 */
data class ActionResultTitle(val text: String, val type: ActionTitleType)

object ActionTitles {
    /**
     * 标题总长超过 maxLength 时截断, 末尾加省略号
     */
    fun List<ActionResultTitle>.omitExceed(maxLength: Int = 80): List<ActionResultTitle> {
        var left = maxLength
        val titles = mutableListOf<ActionResultTitle>()
        for (title in this) {
            if (title.text.length <= left) {
                titles += title
                left -= title.text.length
            } else {
                titles += title.copy(text = title.text.take(left) + "…")
                break
            }
        }
        return titles
    }
}

/**
 * 结果的一个回调
 *
 * @param icon 图标
 * @param label 提示文本
 * @param result 回调的值, 为空时使用结果的值
 * @param actionMethod 在 [actionCallback] 之前对值做的操作
 * @param extendsWindowBehavior 执行后的窗口行为
 * @param showNotify 执行完成后是否显示通知
 * @param sortOrder 排在前面或后面, 为空时居中
 * @param actionCallback 执行时的回调, 参数为回调的值
 */
data class ActionResultCallback(
    val icon: ImageVector? = null,
    val label: String = "",
    val result: Any? = null,
    val actionMethod: ActionMethod? = null,
    val extendsWindowBehavior: ActionWindowBehavior = ActionWindowBehavior.HIDE_IF_POSSIBLE,
    val showNotify: Boolean = true,
    val sortOrder: SortOrder? = null,
    val actionCallback: ((Any?) -> Unit)? = null,
) {
    /** 提示中显示的文本: 没有 label 时为操作名 */
    val meaningfulLabel: String
        get() = label.ifBlank { actionMethod?.name?.lowercase()?.replace('_', ' ') ?: "" }
}

/**
 * 包装了另一个值的结果, 回调扩展和回调使用内部的 [result]
 */
abstract class ActionKeywordResultWrapper<T> {
    abstract val result: T
}

/**
 * 带有建议文本的结果, 在操作窗口中按 Tab 把 [suggestion] 放入操作文本
 */
open class ActionKeywordSuggestionResult<T>(override val result: T, val suggestion: String) : ActionKeywordResultWrapper<T>()
