/*
 * Renders the launcher as a borderless, always-on-top JFrame hosting Compose content: a text row
 * with the provider's toolbars and a pin mark, an optional notice strip, and a scrolling result
 * list. All data comes from the provider's ActionWindowState. Edits, keys and clicks go back to
 * the provider, which queries, selects and executes. The frame resizes itself from the rows'
 * heights and hides on focus loss unless pinned. It exposes focusText and showFileChooser for the
 * provider to call.
 */
package top.myrest.myflow.actionwindow

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.delay
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.MyMaterialTheme
import top.myrest.myflow.component.ResultCallbackIcon
import top.myrest.myflow.enumeration.ActionTitleType
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.util.Screens

/**
 * 操作窗口: 文本框, 工具栏, 通知和结果列表; 逻辑都在 [MyActionWindowProvider] 中
 */
open class ActionWindow(private val provider: MyActionWindowProvider) : JFrame() {
    /**
     * Attached to the text field's modifier; focusText uses it to put the caret back in the field.
     */
    private val focusRequester = FocusRequester()
    private val panel = ComposePanel()
    /**
     * Height of the text row and of each plain result row. It is used both as frame pixels and as
     * dp in the layout.
     */
    private val rowHeight = 56
    /**
     * Caps the result area's share of the frame height; rows beyond it are reached by scrolling.
     */
    private val maxHeight = 520

    init {
        title = "MyFlow"
        isUndecorated = true
        isAlwaysOnTop = true
        val range = Screens.currScreenRange
        val width = AppInfo.runtimeProps.actionWindowInitWidth
        // The frame starts as the text row plus an 8-pixel margin with no results; WindowContent
        // grows it later.
        setSize(width, rowHeight + 8)
        // The frame is centred horizontally, a quarter of the way down the current screen. For
        // example, a 1920x1080 screen at the origin with width 800 gives x = 560 and y = 270.
        setLocation(range.x + (range.width - width) / 2, range.y + range.height / 4)
        // Opacity is applied only when configured below 1 and the platform supports translucency.
        if (AppInfo.runtimeProps.opacity < 1f && Screens.translucencySupported) {
            opacity = AppInfo.runtimeProps.opacity
        }
        addWindowFocusListener(object : WindowAdapter() {
            // Focus moving to any other window hides the frame unless it is pinned.
            override fun windowLostFocus(e: WindowEvent) {
                // the file chooser is owned by this window and does not count as leaving it
                if (!provider.pinned && e.oppositeWindow?.owner != this@ActionWindow) provider.visible = false
            }
        })
        // The Compose tree is set once and wrapped in the app's theme; what it shows comes from
        // the provider's state.
        panel.setContent { MyMaterialTheme { WindowContent() } }
        contentPane.add(panel)
    }

    /** 窗口到最前, 光标回到文本框 (在窗口显示之后) */
    fun focusText() = SwingUtilities.invokeLater {
        // This is deferred to the event thread so it runs after the visibility change that called
        // it. The frame is raised, the Swing panel takes focus, then the Compose field does.
        toFront()
        panel.requestFocusInWindow()
        // requestFocus can throw when the field has not been composed yet, which runCatching
        // absorbs.
        runCatching { focusRequester.requestFocus() }
    }

    /**
     * 打开文件选择框, isSave 为 true 时为保存; 取消时为空列表
     */
    open fun showFileChooser(isSave: Boolean = false): List<File> {
        val chooser = JFileChooser()
        // Open mode allows several files and folders; save mode keeps the default single-file
        // selection.
        if (!isSave) {
            chooser.fileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES
            chooser.isMultiSelectionEnabled = true
        }
        // The dialog blocks until closed and is owned by this frame, which is what the focus
        // listener checks.
        val option = if (isSave) chooser.showSaveDialog(this) else chooser.showOpenDialog(this)
        if (option != JFileChooser.APPROVE_OPTION) return emptyList()
        // selectedFiles can be empty when only one file was picked, so selectedFile is tried next;
        // if both are missing, the result is an empty list.
        return chooser.selectedFiles.toList().ifEmpty { listOfNotNull(chooser.selectedFile) }
    }

    @Composable
    private fun WindowContent() {
        val state = provider.state
        // Custom-content rows count their positive contentHeight or 180, and plain rows count
        // rowHeight. For example, two plain rows and one content row without a height give 56 + 56
        // + 180 = 292.
        val heights = state.results.sumOf { r -> if (r.content != null) r.contentHeight?.takeIf { it > 0 } ?: 180 else rowHeight }
        val noticeHeight = if (state.notify != null) 32 else 0
        // Runs when either total changes. The result area is capped at maxHeight: 600 becomes 520,
        // so the frame with no notice is 56 + 8 + 0 + 520 = 584 high.
        LaunchedEffect(heights, noticeHeight) {
            setSize(width, rowHeight + 8 + noticeHeight + heights.coerceAtMost(maxHeight))
        }
        Column(Modifier.fillMaxSize().background(MaterialTheme.colors.background).border(1.dp, MaterialTheme.colors.primaryVariant)) {
            Row(Modifier.fillMaxWidth().height(rowHeight.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                ActionTextField(Modifier.weight(1f))
                // Each toolbar draws itself through its content lambda, given the main pin and the
                // toolbar itself.
                provider.toolbars.forEach { it.content(provider.pin, it) }
                if (provider.pinned) Icon(Icons.Outlined.PushPin, "Pinned", Modifier.size(18.dp), MaterialTheme.colors.primary)
            }
            // The notice is destructured into a state and a message.
            state.notify?.let { (notifyState, message) ->
                LaunchedEffect(state.notify) {
                    // Clears the notice after 2.5 seconds. A new notice restarts the timer because
                    // the effect is keyed on it.
                    delay(2500)
                    state.notify = null
                }
                val failed = notifyState == NotifyState.FAILURE
                val bundle = AppInfo.currLanguageBundle.shared
                // Shows the localized success or failure word, plus ": message" when the message
                // is not blank, on a green or red strip of one line.
                Text(
                    (if (failed) bundle.failure else bundle.success) + (if (message.isBlank()) "" else ": $message"),
                    Modifier.fillMaxWidth().height(noticeHeight.dp).background(if (failed) Color(0xFFFFDAD6) else Color(0xFFD7F5DD)).padding(6.dp),
                    color = if (failed) Color(0xFF8C1D18) else Color(0xFF0D5C22),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            val listState = rememberLazyListState()
            // Scrolls to the selected row when the selection or the list changes. An empty list is
            // skipped, since it has no item to scroll to.
            LaunchedEffect(state.selectedIdx, state.results) {
                if (state.results.isNotEmpty()) listState.animateScrollToItem(state.selectedIdx)
            }
            LazyColumn(state = listState) {
                itemsIndexed(state.results) { idx, result -> ResultRow(idx, result, idx == state.selectedIdx) }
            }
        }
    }

    @Composable
    private fun ActionTextField(modifier: Modifier) {
        val state = provider.state
        // text that the provider sets puts the caret at its end
        var field by remember { mutableStateOf(TextFieldValue()) }
        // The field is replaced only when the provider's text differs, so the user's own edits
        // keep their caret and selection.
        if (field.text != state.action) field = TextFieldValue(state.action, TextRange(state.action.length))
        TextField(
            value = field,
            onValueChange = { field = it; provider.onActionChanged(it.text) },
            modifier = modifier.focusRequester(focusRequester).onPreviewKeyEvent { e ->
                // the digit that Alt+1…9 types is not text
                if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent e.isAltPressed && e.utf16CodePoint.toChar() in '1'..'9'
                // Offset from the 1 key: Key.One gives 0 and Key.Nine gives 8; other keys fall
                // outside 0..8.
                val digit = e.key.keyCode - Key.One.keyCode
                when {
                    // Enter runs the selected result's first callback. The arrows move the
                    // selection, and select wraps it at the ends. Tab asks for a suggestion.
                    // Escape hides the window unless pinned.
                    e.key == Key.Enter || e.key == Key.NumPadEnter -> provider.execute()
                    e.key == Key.DirectionDown -> provider.select(state.selectedIdx + 1)
                    e.key == Key.DirectionUp -> provider.select(state.selectedIdx - 1)
                    e.key == Key.Tab -> provider.suggest()
                    e.key == Key.Escape -> if (!provider.pinned) provider.visible = false
                    // Alt+1 to Alt+9 run the selected result's first to ninth callback, matching
                    // the tips shown in ResultRow.
                    e.isAltPressed && digit in 0..8 -> provider.execute(digit.toInt())
                    else -> return@onPreviewKeyEvent false
                }
                // Handled keys are consumed, so the text field does not also act on them.
                true
            },
            placeholder = { Text(state.placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            singleLine = true,
            textStyle = MaterialTheme.typography.h6.copy(color = MaterialTheme.colors.onPrimary),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = Color.Transparent,
                cursorColor = MaterialTheme.colors.onPrimary,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }

    @Composable
    private fun ResultRow(idx: Int, result: ActionResult, selected: Boolean) {
        val content = result.content
        // A single click selects this row; a double click runs its first callback.
        Row(
            Modifier.fillMaxWidth()
                .background(if (selected) MaterialTheme.colors.secondary else Color.Transparent)
                .onClick(onDoubleClick = { provider.execute(0, idx) }) { provider.select(idx) }
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Custom content replaces logo and titles. It is called with false, and given a fixed
            // height only when contentHeight is positive.
            if (content != null) {
                val height = result.contentHeight
                Box(Modifier.weight(1f).let { if (height != null && height > 0) it.height(height.dp) else it }) { content(false) }
            } else {
                Logo(result.logo)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f).height(rowHeight.dp), verticalArrangement = Arrangement.Center) {
                    // Each title segment is styled by its type and appended to one line, cut off
                    // with an ellipsis.
                    Text(buildAnnotatedString {
                        result.title.forEach {
                            when (it.type) {
                                ActionTitleType.HIGHLIGHT_TITLE -> withStyle(SpanStyle(color = MaterialTheme.colors.primary, fontWeight = FontWeight.Bold)) { append(it.text) }
                                ActionTitleType.SUBTITLE -> withStyle(SpanStyle(color = MaterialTheme.colors.onSecondary, fontSize = 12.sp)) { append(it.text) }
                                ActionTitleType.PLAIN_TITLE -> append(it.text)
                            }
                        }
                    }, color = MaterialTheme.colors.onPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle line is added only when it is not blank.
                    if (result.subtitle.isNotBlank()) {
                        Text(result.subtitle, color = MaterialTheme.colors.onSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // The selected row shows one icon per callback. The first nine tips name their Alt
            // shortcut; for example, the third reads "label (Alt+3)".
            if (selected) {
                result.callbacks.forEachIndexed { i, callback ->
                    val tip = if (i < 9) "${callback.meaningfulLabel} (Alt+${i + 1})" else callback.meaningfulLabel
                    // Clicking the icon runs callback i of this row, whether or not it is the
                    // selected index in state.
                    MyHoverable(tip, Modifier.size(28.dp).clickable { provider.execute(i, idx) }, Alignment.Center) {
                        ResultCallbackIcon(callback.icon, Modifier.size(18.dp), MaterialTheme.colors.onSecondary)
                    }
                }
            }
        }
    }

    @Composable
    private fun Logo(logo: Any?) {
        val modifier = Modifier.size(32.dp)
        // ImageVector logos are drawn tinted. Other kinds go through Composes.getPainter, and an
        // empty coloured square is drawn when it gives no painter.
        if (logo is ImageVector) {
            Icon(logo, null, modifier, MaterialTheme.colors.onSecondary)
            return
        }
        val painter = Composes.getPainter(logo)
        if (painter != null) Image(painter, null, modifier) else Box(modifier.background(MaterialTheme.colors.primaryVariant))
    }
}
