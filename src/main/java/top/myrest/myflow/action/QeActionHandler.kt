/*
 * Offers one result that opens a QLExpress script console. Running the result puts the pin into
 * focus mode, where a QeFocusedSession takes the text. Scripts run through one shared
 * ExpressRunner.
 */
package top.myrest.myflow.action

import com.ql.util.express.DefaultContext
import com.ql.util.express.ExpressRunner
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.enumeration.ActionWindowBehavior

/**
 * QLExpress 脚本控制台: 执行结果后进入聚焦模式, 在其中执行脚本
 */
class QeActionHandler : ActionFocusedKeywordHandler() {

    /**
     * The result's value is the typed keyword, and its callback leaves the window alone and shows
     * no notice.
     */
    override fun queryAction(param: ActionParam): List<ActionResult> = listOf(
        ActionResult(
            actionId = "qe",
            logo = "logos/sine.png",
            title = listOf(AppInfo.currLanguageBundle.shared.scriptConsole.plain),
            subtitle = "QLExpress",
            result = param.keyword,
            callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.NOTHING, showNotify = false),
        )
    )

    override fun enterFocusMode(pin: ActionKeywordPin): ActionFocusedSession = QeFocusedSession(pin)

    companion object {
        private val runner = ExpressRunner()

        /**
         * 执行脚本, 返回结果; 脚本出错时返回错误信息
         */
        fun execute(script: String, context: DefaultContext<String, Any>): Any? = try {
            // Calls into the shared runner are serialised by locking on it.
            synchronized(runner) { runner.execute(script, context, null, false, false) }
        } catch (e: Exception) {
            // The messages of the exception and each cause are joined by newlines, skipping null
            // ones, and returned as the value.
            generateSequence<Throwable>(e) { it.cause }.mapNotNull { it.message }.joinToString("\n")
        }
    }
}
