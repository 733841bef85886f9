/*
 * Provides a focused session that runs QLExpress scripts, either typed inline or loaded from a
 * file under a working directory. The working directory is read from runtimeProps.paramMap when
 * the session is created and written back when focus mode exits, so it persists between sessions.
 * Each query lists history entries and file suggestions. When the input is not blank, it also puts
 * an execute entry at the top. Running that entry clears the input, then calls execScript on a
 * background task, which feeds the script's text output back through updateLineResults.
 */
package top.myrest.myflow.action

import cn.hutool.core.io.FileUtil
import com.ql.util.express.DefaultContext
import java.io.File
import java.nio.file.Paths
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.Commands
import top.myrest.myflow.util.toFile

class QeFocusedSession(pin: ActionKeywordPin) : ActionFocusedSession(pin) {
    private val workDirStoreKey = "top.myrest.myflow.builtin.Qlexpress"
    /**
     * Starts in the user's home directory and stays there unless a stored directory exists.
     */
    private var currDir: File = FileUtil.getUserHomeDir()

    init {
        AppInfo.runtimeProps.paramMap[workDirStoreKey]?.let {
            val dir = FileUtil.file(it.toString())
            // A stored path that no longer exists is ignored, so the home directory remains.
            if (dir?.exists() == true) {
                currDir = dir
            }
        }
    }

    override fun queryAction(action: String): List<ActionResult> = mutableListOf<ActionResult>().also {
        it += getHistories(action, 10)
        val suggestFiles = getSuggestFiles(action)
        it += suggestFiles.second.map { f ->
            f.mapFile(suggestFiles.first)
        }

        if (action.isNotBlank()) {
            // Inserting at index 0 places the execute entry ahead of the history and file entries.
            it.add(
                0,
                ActionResult(
                    actionId = "",
                    logo = "logos/sine.png",
                    title = listOf(action.plain),
                    subtitle = "${AppInfo.currLanguageBundle.shared.execute}${AppInfo.currLanguageBundle.wordSep}${AppInfo.currLanguageBundle.shared.script}",
                    result = action,
                    callbacks = singleCallback(
                        actionWindowBehavior = ActionWindowBehavior.NOTHING,
                        showNotify = false,
                        actionCallback = { args ->
                            // clear the input before running the script in the background
                            Composes.actionWindowProvider?.setAction(pin, "", false)
                            AsyncTasks.execute {
                                execScript(args as String)
                            }
                        },
                    )
                )
            )
        }
    }

    override val label: String get() = currDir.canonicalPath

    override fun exitFocusMode() {
        // Saves the directory as a canonical path so the next session's init can restore it.
        AppInfo.runtimeProps.paramMap[workDirStoreKey] = currDir.canonicalPath
        super.exitFocusMode()
    }

    override fun getWorkDir(): File = currDir

    override fun setWordDir(workDir: File) {
        currDir = workDir
    }

    private fun execScript(script: String) {
        val context = DefaultContext<String, Any>()
        val newScript = try {
            // The first parsed token is taken as a script file, and the remaining tokens become
            // its arguments.
            val cmds = Commands.parse(script)
            val file = cmds.removeFirst()
            val realFile = if (FileUtil.isAbsolutePath(file)) {
                file.toFile()
            } else {
                Paths.get(currDir.canonicalPath, file).toFile()
            }
            // For example, "calc.ql 3 4" with calc.ql in currDir binds args=[3, 4], arg0=3 and
            // arg1=4, then runs the file's UTF-8 content. If no such file exists, the whole input
            // runs as inline script.
            if (realFile.exists()) {
                context["args"] = cmds
                cmds.forEachIndexed { index, s ->
                    context["arg$index"] = s
                }
                FileUtil.readUtf8String(realFile)
            } else {
                script
            }
        } catch (e: Exception) {
            // Any exception while parsing or resolving the path falls back to running the raw
            // input as script.
            script
        }
        val execResult = QeActionHandler.execute(newScript, context)
        // A null result clears the lines, and otherwise each newline-separated part of the
        // result's text becomes one line.
        updateLineResults(execResult?.toString()?.split('\n') ?: emptyList())
    }
}
