/*
 * Adds a single Preview action for existing regular files that are either images or small text
 * files. isSupport decides eligibility from the extension and size, and the callback hides the
 * action window and opens a PreviewWindow for the file.
 */
package top.myrest.myflow.action.extension

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import cn.hutool.core.io.FileUtil
import java.io.File
import javax.swing.SwingUtilities
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.util.FileLogos

/**
 * File类默认预览操作
 */
class PreviewFileCallbackExtension : ActionResultCallbackExtension {
    /**
     * Size limit in bytes for text previews: 32 * 1024 = 32768. A 40000-byte text file gets no
     * preview.
     */
    private val maxFileSize = 32 * 1024

    override fun isSupport(sourceResult: Any, finalResult: Any): Boolean {
        if (finalResult is File) {
            if (finalResult.isFile && finalResult.exists()) {
                val extName = FileUtil.extName(finalResult)
                // Images qualify at any size, because the size limit is checked only on the text
                // branch below.
                if (extName in FileLogos.img) return true
                return finalResult.length() < maxFileSize && FileLogos.isText(finalResult, extName)
            }
        }
        return false
    }

    override fun getExtendedCallbacks(sourceResult: Any, finalResult: Any): List<ActionResultCallback> {
        return listOf(
            ActionResultCallback(
                Icons.Outlined.Visibility,
                AppInfo.currLanguageBundle.shared.preview, sortOrder = SortOrder.FRONT,
                extendsWindowBehavior = ActionWindowBehavior.NOTHING,
                actionCallback = {
                    if (it is File) {
                        // Hiding the window and building the preview are both queued onto the
                        // Swing event thread, in that order. NOTHING keeps the framework from
                        // handling the window itself.
                        SwingUtilities.invokeLater {
                            AppInfo.actionWindow.isVisible = false
                            PreviewWindow(it)
                        }
                    }
                }
            ),
        )
    }
}
