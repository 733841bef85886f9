/*
 * Turns the first argument, or else the resolved action text, into at most one digest result. A
 * file argument is read as UTF-8 by queryFileDigestAction. Otherwise a non-empty resolvedAction
 * goes to queryDigestAction. With no arguments at all the result is empty, even if the action text
 * is set.
 */
package top.myrest.myflow.action

import cn.hutool.core.io.FileUtil
import java.io.File

/**
 * 文件类型会先获取文件内容后再调用 [queryDigestAction]
 */
abstract class BaseDigestActionHandler : ActionRequireArgHandler() {

    /**
     * @param content text, url etc.
     */
    protected abstract fun queryDigestAction(content: String): ActionResult

    open fun queryFileDigestAction(file: File): ActionResult {
        return queryDigestAction(FileUtil.readUtf8String(file))
    }

    override fun queryArgAction(param: ActionParam): List<ActionResult> {
        if (param.args.isEmpty()) return emptyList()
        val firstArg = param.args.first()

        if (firstArg.type.isFile && firstArg.value is File) {
            return listOf(queryFileDigestAction(firstArg.value))
        }

        val action = param.resolvedAction
        return if (action.isEmpty()) {
            emptyList()
        } else {
            listOf(queryDigestAction(action))
        }
    }
}
