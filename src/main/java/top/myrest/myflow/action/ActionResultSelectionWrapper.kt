/*
 * Shows its own display values while unselected and those of a wrapped result once selected. The
 * superclass stores the unselected logo, title, subtitle, content and height passed to the
 * constructor, and each display getter picks between those and resultOnSelect's by the inherited
 * selected flag. Result, callbacks and executedCallback always come from resultOnSelect. copy
 * applies every requested change to the wrapped result and returns a new wrapper around that copy,
 * keeping this wrapper's own id, plugin and score.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * 包装一个操作结果：被选中时，显示的图标、标题、副标题和内容改为 [resultOnSelect] 的；
 * 结果、回调和执行回调总是来自 [resultOnSelect]
 *
 * @param resultOnSelect 被包装的结果
 * @param actionId 结果的唯一id
 * @param logo 未选中时向用户显示的图标
 * @param title 未选中时显示的标题
 * @param subtitle 未选中时显示的副标题
 * @param content 未选中时显示的内容
 * @param contentHeight [content] 的高度
 * @param pluginId 生成结果的插件id
 * @param score [ActionResult] 本身携带的分数
 */
class ActionResultSelectionWrapper(
    private val resultOnSelect: ActionResult,
    actionId: String,
    logo: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    subtitle: String = "",
    content: (@Composable (Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    pluginId: String = "",
    score: Int = 60,
) : ActionResult(
        actionId = actionId,
        pluginId = pluginId,
        score = score,
        logo = logo,
        title = title,
        subtitle = subtitle,
        content = content,
        contentHeight = contentHeight
    ) {

    /**
     * Reads selected on every access, so the displayed logo follows selection changes without the
     * wrapper being rebuilt.
     */
    override val logo
        get() = if (selected)
            resultOnSelect.logo
        else super.logo

    override val title
        get() = if (selected)
            resultOnSelect.title
        else super.title

    override val subtitle
        get() = if (selected)
            resultOnSelect.subtitle
        else super.subtitle

    /**
     * JsonIgnore on this overriding getter keeps the composable lambda out of Jackson output.
     */
    @get:JsonIgnore
    override val content
        get() = if (selected)
            resultOnSelect.content
        else super.content

    override val contentHeight
        get() = if (selected)
            resultOnSelect.contentHeight
        else super.contentHeight

    /**
     * Not switched by selection, so acting on the wrapper while it is unselected still uses the
     * wrapped result's value.
     */
    override val result
        get() = resultOnSelect.result

    override val callbacks
        get() = resultOnSelect.callbacks

    override val executedCallback
        get() = resultOnSelect.executedCallback

    /**
     * The display values are read through the overriding getters, so copying while selected stores
     * the wrapped result's logo, title and so on as the new wrapper's unselected values. The score
     * argument goes only to the inner copy.
     */
    override fun copy(
        logo: Any?,
        title: List<ActionResultTitle>?,
        subtitle: String?,
        result: Any?,
        callbacks: List<ActionResultCallback>?,
        content: (@Composable ((Boolean) -> Unit))?,
        contentHeight: Int?,
        score: Int?,
        executedCallback: ((Any) -> Unit)?,
    ): ActionResult = ActionResultSelectionWrapper(
        logo = this.logo,
        title = this.title,
        subtitle = this.subtitle,
        content = this.content,
        contentHeight = this.contentHeight,
        resultOnSelect = resultOnSelect.copy(
            logo, title, subtitle, result, callbacks, content, contentHeight, score, executedCallback
        ),
        pluginId = this.pluginId,
        actionId = this.actionId,
        score = this.score,
    )

    /**
     * Uses the same selection switch as the display getters, so the title text matches what is
     * currently shown.
     */
    override fun getTitleString(): String =
        if (selected)
            resultOnSelect.getTitleString()
        else super.getTitleString()
}
