/*
 * Offers six standard actions for any result whose final value is a File: open it, copy its path,
 * open its folder, copy the file, copy its name, and move it to the trash. isSupport accepts a
 * result only when its final value is a File, and getExtendedCallbacks then builds a new list of
 * callbacks, taking labels from the current language bundle. Each callback gets the item as Any
 * and checks it before acting, so a non-file or missing file does nothing. Only the delete action
 * asks the window to refresh its list afterwards.
 */
package top.myrest.myflow.action.extension

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FileCopy
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.OpenInNew
import cn.hutool.core.swing.DesktopUtil
import java.io.File
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.clipboard.Clipboards
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.FileUtils
import top.myrest.myflow.util.Platforms

/**
 * File类默认操作
 */
class GeneralFileCallbackExtension : ActionResultCallbackExtension {
    /**
     * Lazy, so the platform check and bundle lookup happen once, on first use. After that the
     * label stays fixed even if the current language bundle changes later.
     */
    private val openIn by lazy {
        if (Platforms.currPlatform.isMac()) {
            AppInfo.currLanguageBundle.fileAction.openInFinder
        } else {
            AppInfo.currLanguageBundle.fileAction.openInExplore
        }
    }

    /**
     * The source result is ignored, so any action whose final value is a File gets these
     * callbacks.
     */
    override fun isSupport(sourceResult: Any, finalResult: Any): Boolean {
        return finalResult is File
    }

    override fun getExtendedCallbacks(sourceResult: Any, finalResult: Any): List<ActionResultCallback> {
        return listOf(
            ActionResultCallback(Icons.Outlined.OpenInNew, AppInfo.currLanguageBundle.fileAction.openFile, actionCallback = {
                if (FileUtils.existsFile(it)) {
                    // The cast is reached only when existsFile accepted the value, so a missing
                    // file is never opened.
                    DesktopUtil.open(it as File)
                }
            }),
            ActionResultCallback(Icons.Outlined.Link, AppInfo.currLanguageBundle.fileAction.copyFilePath, actionCallback = {
                if (it is File) {
                    Clipboards.setText(it.absolutePath)
                }
            }),
            ActionResultCallback(Icons.Outlined.FolderOpen, openIn, actionCallback = {
                if (it is File) {
                    // Opens the containing directory rather than the file itself, and only when
                    // that directory exists.
                    if (FileUtils.existsFile(it.parentFile)) {
                        DesktopUtil.open(it.parentFile)
                    }
                }
            }),
            ActionResultCallback(Icons.Outlined.FileCopy, AppInfo.currLanguageBundle.fileAction.copyFile, actionCallback = {
                if (it is File) {
                    // Puts the file itself on the clipboard, not its path text, so it can be
                    // pasted as a file.
                    Clipboards.setFile(it)
                }
            }),
            ActionResultCallback(Icons.Outlined.ContentCopy, AppInfo.currLanguageBundle.fileAction.copyFilename, actionCallback = {
                if (it is File) {
                    Clipboards.setText(it.name)
                }
            }),
            ActionResultCallback(
                Icons.Outlined.Delete,
                AppInfo.currLanguageBundle.fileAction.deleteFile,
                extendsWindowBehavior = ActionWindowBehavior.REFRESH_LIST,
                actionCallback = {
                    if (FileUtils.existsFile(it)) {
                        // Moves the file to the trash rather than deleting it, and only when it
                        // still exists. The REFRESH_LIST behavior lets the list drop the removed
                        // entry.
                        FileUtils.moveToTrash(it as File)
                    }
                }
            )
        )
    }
}
