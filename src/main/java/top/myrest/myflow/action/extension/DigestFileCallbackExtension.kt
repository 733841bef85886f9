/*
 * Offers three clipboard actions for a result that is a file: copy its MD5 hex digest, copy its
 * SHA-256 hex digest, or copy its whole content as Base64. isSupport gates the extension, and
 * getExtendedCallbacks then builds one ActionResultCallback per action. Each action runs only when
 * invoked with an argument that passes FileUtils.existsFile; otherwise it copies nothing.
 */
package top.myrest.myflow.action.extension

import cn.hutool.core.codec.Base64
import cn.hutool.crypto.SecureUtil
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.enumeration.SortOrder
import top.myrest.myflow.util.FileUtils

/**
 * 文件计算哈希扩展动作
 *
 */
class DigestFileCallbackExtension : ActionResultCallbackExtension {

    /**
     * Only the type of finalResult decides support; sourceResult is ignored.
     */
    override fun isSupport(sourceResult: Any, finalResult: Any): Boolean = finalResult is File

    override fun getExtendedCallbacks(
        sourceResult: Any,
        finalResult: Any
    ): List<ActionResultCallback> {
        // The three callbacks share the same icon and all use SortOrder.LAST. They differ only in
        // the label and in what gets written to the clipboard.
        return listOf(
            ActionResultCallback(
                Icons.Outlined.Fingerprint,
                AppInfo.currLanguageBundle.fileAction.copyMd5,
                actionCallback = {
                    if (FileUtils.existsFile(it)) {
                        // The cast comes after the FileUtils.existsFile check, so a failed check
                        // skips both the cast and the copy.
                        Clipboards.setText(SecureUtil.md5(it as File))
                    }
                },
                sortOrder = SortOrder.LAST,
            ),
            ActionResultCallback(
                Icons.Outlined.Fingerprint,
                AppInfo.currLanguageBundle.fileAction.copySha256,
                actionCallback = {
                    if (FileUtils.existsFile(it)) {
                        Clipboards.setText(SecureUtil.sha256(it as File))
                    }
                },
                sortOrder = SortOrder.LAST,
            ),
            ActionResultCallback(
                Icons.Outlined.Fingerprint,
                AppInfo.currLanguageBundle.fileAction.copyBase64,
                actionCallback = { file ->
                    if (FileUtils.existsFile(file)) {
                        // Base64.encode reads the full file content, so the copied text is about
                        // four thirds of the file size.
                        Clipboards.setText(Base64.encode(file as File))
                    }
                },
                sortOrder = SortOrder.LAST,
            ),
        )
    }
}
