/*
 * Adds a Save As action whenever the source result can save itself to a file. The callback opens a
 * save chooser in the action window and hands the chosen file to the result's saveToFile.
 */
package top.myrest.myflow.action.extension

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SaveAs
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionKeywordSaveAsFileResult
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.enumeration.ActionWindowBehavior

/**
 * 另存为保存文件回调<br></br>
 * saveToFile实现保存到文件回调
 */
class SaveAsFileCallbackExtension : ActionResultCallbackExtension {
    override fun isSupport(sourceResult: Any, finalResult: Any): Boolean {
        // Checks the source result, not the final value, so support depends on the keyword result
        // type whatever it produced.
        return sourceResult is ActionKeywordSaveAsFileResult<*>
    }

    override fun getExtendedCallbacks(sourceResult: Any, finalResult: Any): List<ActionResultCallback> {
        return listOf(
            ActionResultCallback(
                Icons.Outlined.SaveAs,
                AppInfo.currLanguageBundle.shared.saveAsFile,
                sourceResult, extendsWindowBehavior = ActionWindowBehavior.NOTHING,
                actionCallback = {
                    if (it is ActionKeywordSaveAsFileResult<*>) {
                        // 获取文件
                        val files = AppInfo.actionWindow.showFileChooser(isSave = true)
                        // An empty list, as when the chooser is cancelled, saves nothing. If
                        // several files come back, only the first is used.
                        if (files.isNotEmpty()) {
                            it.saveToFile(files.first())
                        }
                    }
                }
            )
        )
    }
}
