/*
 * Gives focused keyword sessions shared helpers: recording history when results execute,
 * suggesting earlier entries, suggesting files relative to a work directory, and showing text
 * lines as one result. Building an instance registers an ActionResultShouldExecuteEvent listener
 * at once. The listener removes itself when the event's pin has no focused data, and exitFocusMode
 * removes it directly. Subclasses supply label and queryAction. They may also supply a work
 * directory through getWorkDir and setWordDir, which getSuggestFiles and mapFile use.
 */
package top.myrest.myflow.action

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.hutool.core.io.FileUtil
import java.io.File
import java.nio.file.Paths
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionTitles.omitExceed
import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes
import top.myrest.myflow.enumeration.ActionMethod
import top.myrest.myflow.enumeration.ActionWindowBehavior
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.util.FileLogos
import top.myrest.myflow.util.SearchingSyntax
import top.myrest.myflow.util.toFile

/**
 * 作为焦点的关键词需要用到的一些常用方法，避免重复代码
 */
abstract class ActionFocusedSession(
    val pin: ActionKeywordPin
) {

    abstract val label: String

    private val listener =
        object : BaseEventListener<ActionResultShouldExecuteEvent>(
            ActionResultShouldExecuteEvent::class.java
        ) {
            // Looks up focused data for the event's pin. When there is none, the listener
            // unregisters itself. Otherwise the handler name is stored as a history entry.
            override fun onEvent(detail: EventExtraDetail, event: ActionResultShouldExecuteEvent) {
                val focusedData = Actions.getFocusedData(event.pin?.pinId)
                if (focusedData == null) {
                    unlisten()
                } else {
                    focusedData
                        .handlerName
                        .let(FocusedActionHistoryRepo::saveHistory)
                }
            }

            override fun priority(): Int {
                return 0
            }
        }

    /**
     * Registration happens during construction, before any subclass initializer runs.
     */
    init {
        listener.listen()
    }

    /**
     * With this default there is no work directory, so getSuggestFiles yields nothing unless a
     * subclass overrides it.
     */
    protected open fun getWorkDir(): File? {
        return null
    }

    /**
     * mapFile calls this when a directory is picked; by default the pick is ignored.
     */
    protected open fun setWordDir(workDir: File) = Unit

    protected open fun getHistories(arg: String, limit: Int = 10): List<ActionResult> {
        val kwd = Actions.getFocusedData(pin.pinId)?.handlerName ?: ""
        // A blank handler name means no history is looked up, so the list is empty.
        if (kwd.isBlank()) {
            return listOf()
        }
        // History ids take the form "handler:text". The entry equal to the current input is
        // dropped; for example, handler "calc" with arg "1+1" excludes "calc:1+1".
        val exclude = "${kwd}:${arg}"
        val keyword = SearchingSyntax.fuzzyKeyword(arg, ignoreCase = true, active = true)
        val histories = FocusedActionHistoryRepo.getBy("${kwd}:${keyword}", limit)
        return histories
            .filter { exclude != it.id }
            .map {
                // Strips the "handler:" prefix: for "calc:1+1" with kwd length 4, substring(5)
                // gives "1+1". This relies on every stored entry having an id.
                val action = it.id!!.substring(kwd.length + 1)
                val highlight = SearchingSyntax.highlightTitle(keyword, action)
                ActionResult(
                    "",
                    logo = "logos/history.png",
                    title = highlight.titles.omitExceed(),
                    subtitle = "${AppInfo.currLanguageBundle.shared.from}${AppInfo.currLanguageBundle.wordSep}${AppInfo.currLanguageBundle.shared.history}",
                    result = asSuggestionResult(action),
                    callbacks = listOf(
                        ActionResultCallback(
                            icon = Icons.Outlined.Publish,
                            label = AppInfo.currLanguageBundle.shared.pick,
                            result = action,
                            actionMethod = ActionMethod.SET_TO_ACTION_TEXT,
                            extendsWindowBehavior = ActionWindowBehavior.NOTHING,
                        ),
                        ActionResultCallback(
                            icon = Icons.Outlined.Delete,
                            label = AppInfo.currLanguageBundle.shared.remove,
                            result = it.id,
                            actionCallback = { p ->
                                if (p is String) {
                                    // The remove callback receives the full stored id, and
                                    // REFRESH_LIST redraws the list afterwards.
                                    FocusedActionHistoryRepo.removeById(p)
                                }
                            },
                            extendsWindowBehavior = ActionWindowBehavior.REFRESH_LIST
                        )
                    )
                )
            }
    }

    abstract fun queryAction(action: String): List<ActionResult>

    /**
     * Returns the number of leading characters to trim when showing each path, together with the
     * matching files.
     */
    protected open fun getSuggestFiles(arg: String): Pair<Int, List<File>> {
        val wd = getWorkDir()
        // A missing or nonexistent work directory gives offset 0 and no files.
        if (wd?.exists() != true) {
            return Pair(0, listOf())
        }
        // The +1 skips the separator after the work directory. For example, "/home/u" (7 chars)
        // gives offset 8, so "/home/u/a.txt" is shown as "a.txt".
        // A root such as "/" already ends with the separator.
        val base = wd.canonicalPath.removeSuffix(File.separator)
        val infoPathOffset = base.length + 1
        // Blank input lists the work directory's own contents.
        if (arg.isBlank()) {
            return Pair(
                infoPathOffset,
                wd.listFiles()?.toList() ?: listOf()
            )
        }

        val file: File
        // An absolute arg is used as it is; any other arg is resolved against the work directory.
        // Any exception here yields an empty result.
        try {
            file = if (FileUtil.isAbsolutePath(arg)) {
                arg.toFile()
            } else {
                Paths.get(wd.canonicalPath, arg).toFile()
            }
        } catch (e: Exception) {
            return Pair(0, listOf())
        }

        var fileOffset = infoPathOffset
        // Files outside the work directory keep their full path (offset 0). The added separator
        // stops "/home/u2/x" from counting as inside "/home/u".
        if (!file.canonicalPath.startsWith(base + File.separator)) {
            fileOffset = 0
        }

        return Pair(
            fileOffset,
            if (file.exists()) {
                // An existing path is listed first, followed by its children if it is a directory.
                val result = mutableListOf(file)
                if (file.isDirectory) {
                    result += file.listFiles()?.toList() ?: listOf()
                }
                result
            } else {
                // For a path that does not exist, lists entries of its existing parent whose path
                // begins with the typed path. For example, "/home/u/re" matches
                // "/home/u/readme.md".
                file.parentFile
                    ?.takeIf { it.exists() }
                    ?.listWithFilter(filter = file.canonicalPath)
                    ?: listOf()
            }
        )
    }

    /**
     * Subclasses overriding this should call super so the listener is removed.
     */
    open fun exitFocusMode() {
        listener.unlisten()
    }

    protected open fun File.mapFile(offset: Int): ActionResult {
        val absPath = this.canonicalPath.substring(offset)
        // With a positive offset the suggestion is relative, such as "./a.txt"; with offset 0 it
        // stays absolute.
        val suggest = if (offset > 0) "./$absPath" else absPath
        return ActionResult(
            "",
            logo = FileLogos.getLogo(this),
            title = listOf(absPath.plain),
            subtitle = this.canonicalPath,
            result = this.asSuggestionResult(suggest),
            callbacks = singleCallback(actionWindowBehavior = ActionWindowBehavior.NOTHING) {
                if (it is File) {
                    // When the callback value is a directory, it becomes the work directory and
                    // the action text is cleared. When it is a file, the suggestion is placed into
                    // the action text.
                    if (it.isDirectory) {
                        setWordDir(it)
                        Composes.actionWindowProvider?.setAction(pin, "", true)
                    } else {
                        Composes.actionWindowProvider?.setAction(pin, suggest, true)
                    }
                }
            }
        )
    }

    protected open fun updateLineResults(lines: List<String>) {
        // Replaces the pin's whole result list with a single custom result that shows all lines
        // joined by newlines.
        Composes.actionWindowProvider?.updateActionResultList(
            pin,
            listOf(
                customContentResult(
                    "",
                    content = {
                        Text(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(10.dp),
                            overflow = TextOverflow.Visible,
                            text = lines.joinToString("\n") { line: String ->
                                line.takeIf { !it.controlChar(true) }
                                    ?.escapeControlChar(true)
                                    ?: line
                            },
                            color = MaterialTheme.colors.onPrimary,
                            fontSize = MaterialTheme.typography.h5.fontSize,
                            textAlign = TextAlign.Left,
                            lineHeight = MaterialTheme.typography.h5.fontSize
                        )
                    },
                    contentHeight = -1
                )
            )
        )
    }

    private fun File.listWithFilter(filter: String): List<File> {
        // The prefix test ignores case. A directory whose listFiles returns null yields an empty
        // list.
        return this.listFiles()?.filter {
            it.canonicalPath.startsWith(filter, ignoreCase = true)
        }
            .orEmpty()
    }

}
