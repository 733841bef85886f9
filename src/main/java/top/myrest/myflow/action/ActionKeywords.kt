/*
 * Builds the values that actions return. It wraps arbitrary values as suggestion or save-to-file
 * results, and builds ActionResult objects for copy results, per-platform results and custom
 * Compose content. It also tags strings as typed title segments. Each ActionResult factory calls
 * the ActionResult constructor directly, and callback lists come from singleCallback or from the
 * caller. platformActionResult reads Platforms.currPlatform to pick the callbacks, and
 * platformActionResults turns its nullable answer into a list. The only retained state is the
 * lazily built separator title, which reads the language bundle once.
 */
package top.myrest.myflow.action

import androidx.compose.runtime.Composable
import cn.hutool.core.img.ImgUtil
import cn.hutool.core.io.FileUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionTitleType
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.Platforms
import top.myrest.myflow.util.isNotEmpty
import java.awt.Image
import java.io.File

///////////// actionKeyword is keyword extensions start /////////////

/**
 * 自动封装成 [ActionKeywordSuggestionResult] 对象，value 和 suggestion 都使用本文本值, 内部调用 [asSuggestionResult]
 * @see [asSuggestionResult]
 */
fun String.asSuggestionResult() = asSuggestionResult(this)

/**
 * 自动封装成 [ActionKeywordSuggestionResult] 对象
 */
fun <T> T.asSuggestionResult(suggestion: String) = ActionKeywordSuggestionResult(this, suggestion)

/**
 * 自动封装成 [ActionKeywordSaveAsFileResult] 对象，保存时以 UTF-8 写入文本
 */
fun String.asSaveFileResult() = asSaveFileResult { text, file -> FileUtil.writeUtf8String(text, file) }

/**
 * 自动封装成 [ActionKeywordSaveAsFileResult] 对象，保存时写入图片 <br/>
 * @see [String.asSaveFileResult]
 */
fun Image.asSaveFileResult() = asSaveFileResult { image, file -> ImgUtil.write(image, file) }

/**
 * 自动封装成 [ActionKeywordSaveAsFileResult] 对象，这个就是父方法，其它的都是它的子方法 <br/>
 * @see [String.asSaveFileResult]
 */
fun <T> T.asSaveFileResult(saveToFile: (T, File) -> Unit) = ActionKeywordSaveAsFileResult(this, saveToFile)

///////////// actionKeyword is keyword extensions end /////////////


///////////// actionKeywordResult is keyword extensions start /////////////

fun basicCopyResult(
    actionId: String,
    logo: Any? = null,
    score: Int = 60,
    result: Any? = null): ActionResult {
    // The title is result.toString() as a plain segment, so a null result shows the text "null".
    // The same value goes into a single COPY_RESULT callback, so what is shown and what that
    // callback carries stay identical. The subtitle comes from the current language bundle.
    return ActionResult(
        actionId = actionId,
        score = score,
        logo = logo,
        title = listOf(result.toString().plain),
        subtitle = AppInfo.currLanguageBundle.shared.copyResult,
        result = result,
        callbacks = singleCallback(result = result, actionMethod = ActionMethod.COPY_RESULT))
}

/**
 * Returns null when the current platform has no usable callback list and no content is given.
 * Callers can then omit the result entirely rather than show an entry that does nothing.
 */
fun platformActionResult(
    actionId: String,
    logo: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    subtitle: String = "",
    content: (@Composable (isDarkTheme: Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    score: Int = 60,
    winCallbacks: List<ActionResultCallback>? = null,
    macCallbacks: List<ActionResultCallback>? = null,
    linuxCallbacks: List<ActionResultCallback>? = null) : ActionResult? {
    val platform = Platforms.currPlatform
    // Stays null unless the list matching the current platform passes isNotEmpty.
    var callbacks: List<ActionResultCallback>? = null
    // The three checks are independent ifs, not else-ifs. If more than one platform test held, the
    // later assignment would win, so Linux beats Mac and Mac beats Windows.
    if (platform.isWin() && (winCallbacks.isNotEmpty())) callbacks = winCallbacks
    if (platform.isMac() && (macCallbacks.isNotEmpty())) callbacks = macCallbacks
    if (platform.isLinux() && (linuxCallbacks.isNotEmpty())) callbacks = linuxCallbacks
    // Content alone is enough to produce a result. For example, on Windows with only macCallbacks
    // and a content lambda, the result has that content and an empty callback list. On Windows
    // with only macCallbacks and no content, the function returns null.
    return if (callbacks != null || content != null) ActionResult(
        actionId,
        score = score,
        logo = logo,
        title = title,
        subtitle = subtitle,
        content = content,
        contentHeight = contentHeight,
        callbacks = callbacks ?: emptyList()) else null
}

/**
 * Takes the same parameters as platformActionResult and forwards them in order. A null single
 * result becomes an empty list, and any other result becomes a one-element list.
 */
fun platformActionResults(
    actionId: String,
    logo: Any? = null,
    title: List<ActionResultTitle> = emptyList(),
    subtitle: String = "",
    content: (@Composable (isDarkTheme: Boolean) -> Unit)? = null,
    contentHeight: Int? = null,
    score: Int = 60,
    winCallbacks: List<ActionResultCallback>? = null,
    macCallbacks: List<ActionResultCallback>? = null,
    linuxCallbacks: List<ActionResultCallback>? = null): List<ActionResult> = platformActionResult(
    actionId,
    logo, title, subtitle, content, contentHeight, score,
    winCallbacks, macCallbacks, linuxCallbacks).let { result -> if (result == null) emptyList() else listOf(result) }

/**
 * 创建自定义内容结果对象
 */
fun customContentResult(actionId: String, score: Int = 60, result: Any? = null,
                        callbacks: List<ActionResultCallback> = emptyList(), content: (@Composable (isDarkTheme: Boolean) -> Unit),
                        contentHeight: Int? = null, executedCallback: ((Any?) -> Unit)? = null) =
    ActionResult(
        actionId = actionId,
        score = score,
        result = result,
        callbacks = callbacks,
        content = content,
        contentHeight = contentHeight,
        executedCallback = executedCallback)

/**
 * Marks the string as a HIGHLIGHT_TITLE segment. Callers can mix it with plain and subtitle
 * segments in one title list.
 */
val String.highlight: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.HIGHLIGHT_TITLE)

/**
 * The text gets a leading space and is computed on first access only. A language change after that
 * first read is not reflected in this value.
 */
val separateByBundledLanguage: ActionResultTitle by lazy { (" " + AppInfo.currLanguageBundle.shared.separateByBundledLanguage).plain }

/**
 * Marks the string as a PLAIN_TITLE segment. basicCopyResult uses it for the displayed result
 * text.
 */
val String.plain: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.PLAIN_TITLE)

/**
 * Marks the string as a SUBTITLE segment inside a title list. This is separate from the
 * ActionResult subtitle string parameter.
 */
val String.subtitle: ActionResultTitle
    get() = ActionResultTitle(this, ActionTitleType.SUBTITLE)

/**
 * 构建单个回调对象实例的帮助方法
 * @param label 此选项的提示文本
 * @param result 本条回调对应的结果
 * @param actionMethod 本条实际执行的操作
 * @param actionWindowBehavior 操作后续窗口行为，
 * please see [ActionWindowBehavior]
 * @param showNotify 执行完成后是否显示通知
 * @param actionCallback 操作执行时的回调
 * @return 只包含一个 [ActionResultCallback] 的列表
 */
fun singleCallback(label: String = "",
                   result: Any? = null,
                   actionMethod: ActionMethod? = null,
                   actionWindowBehavior: ActionWindowBehavior = ActionWindowBehavior.HIDE_IF_POSSIBLE,
                   showNotify: Boolean = true,
                   actionCallback: ((Any?) -> Unit)? = null): List<ActionResultCallback> = listOf(ActionResultCallback(
    label = label, result = result,
    actionMethod = actionMethod, actionCallback = actionCallback,
    extendsWindowBehavior = actionWindowBehavior, showNotify = showNotify))

///////////// actionKeywordResult is keyword extensions end /////////////
