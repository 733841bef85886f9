/*
 * Shows a file in a borderless, always-on-top Compose dialog centred on the current screen. A text
 * file is shown as editable text, and a file whose extension is in the image set is drawn as an
 * image. Building the object shows the dialog straight away and registers global mouse and key
 * listeners, which close it on a press outside its bounds or on Escape. The TextField and the save
 * button share the edited text through an AtomicReference. Each close path runs through
 * closeWindow, which unregisters both listeners, disposes the dialog and shows the action window
 * again.
 */
package top.myrest.myflow.action.extension

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import cn.hutool.core.io.FileUtil
import cn.hutool.core.thread.ThreadUtil

import java.awt.MouseInfo
import java.awt.Point
import java.io.File
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.Composes
import top.myrest.myflow.component.MyHoverable
import top.myrest.myflow.component.MyMaterialTheme
import top.myrest.myflow.component.ResultCallbackIcon
import top.myrest.myflow.enumeration.KeyCode
import top.myrest.myflow.enumeration.NotifyState
import top.myrest.myflow.event.ActionResultShouldExecuteEvent
import top.myrest.myflow.event.BaseEventListener
import top.myrest.myflow.event.EventBus
import top.myrest.myflow.event.EventExtraDetail
import top.myrest.myflow.event.NativeKeyReleasedEvent
import top.myrest.myflow.event.NativeMousePressedEvent
import top.myrest.myflow.util.AsyncTasks
import top.myrest.myflow.util.FileLogos
import top.myrest.myflow.util.Screens
import top.myrest.myflow.util.toRange

/**
 * Each instance is used once: the constructor opens the dialog, and after closeWindow the disposed
 * dialog is not reopened.
 */
class PreviewWindow(private val file: File) {
    /**
     * Height of the title bar row in dp.
     */
    private val titleBarHeight = 36

    private val extName = FileUtil.extName(file)
    private var dialog = ComposeDialog()
    private val isText = FileLogos.isText(file, extName)
    private val isImage = FileLogos.img.contains(extName)
    private val translucent = Screens.translucencySupported
    /**
     * Holds the whole file read as UTF-8 for text files and an empty string for other files. It is
     * read only here, and afterwards it holds the latest edit so the save handler writes what the
     * user typed.
     */
    private val text = AtomicReference(if (isText) FileUtil.readUtf8String(file) else "")


    /**
     * Recomputes the dialog's bounds on every global press, so a press inside the dialog,
     * including after it moves, keeps it open.
     */
    private val nativeMouseListener = object : BaseEventListener<NativeMousePressedEvent>(NativeMousePressedEvent::class.java) {
        override fun onEvent(detail: EventExtraDetail, event: NativeMousePressedEvent) {
            val range = dialog.toRange()
            if (!range.isInRange(event.point)) {
                closeWindow()
            }
        }
    }
    /**
     * Reacts to the release of Escape, not the press, wherever the focus is.
     */
    private val nativeKeyListener = object : BaseEventListener<NativeKeyReleasedEvent>(NativeKeyReleasedEvent::class.java) {
        override fun onEvent(detail: EventExtraDetail, event: NativeKeyReleasedEvent) {
            if (KeyCode.VC_ESCAPE eq event.keyCode) {
                closeWindow()
            }
        }
    }

    /**
     * Posts all the work to the Swing event thread, so the native event listeners can call it from
     * their own threads. The listeners are removed before dispose, so a later press does nothing
     * with the disposed dialog.
     */
    private fun closeWindow() {
        SwingUtilities.invokeLater {
            if (translucent) dialog.opacity = 0f
            dialog.isVisible = false
            nativeMouseListener.unlisten()
            nativeKeyListener.unlisten()
            dialog.dispose()
            // Hands the user back to the main action window after the preview goes away.
            AppInfo.actionWindow.isVisible = true
        }
    }

    /**
     * Centres an 800x700 dialog using the screen range's size. For a 1920x1080 range, startX is
     * (1920-800)/2 = 560 and startY is (1080-700)/2 = 190.
     */
    init {
        dialog.setSize(800, 700)
        val range = Screens.currScreenRange
        val startX = (range.width - dialog.width) / 2
        val startY = (range.height - dialog.height) / 2
        dialog.setLocation(startX, startY)
        dialog.setContent {
            PreviewerContent()
        }
        // With no decorations, the Compose TitleBar is the only header the dialog has.
        dialog.isUndecorated = true
        dialog.isAlwaysOnTop = true
        dialog.background = AppInfo.actionWindow.background
        if (translucent) dialog.opacity = 0.9f
        dialog.isVisible = true
        // The listeners are registered only after the dialog is visible, so the first outside
        // press is measured against its real bounds.
        nativeMouseListener.listen()
        nativeKeyListener.listen()

        // click inside the dialog so it gets focus, then put the pointer back
        AsyncTasks.execute {
            // The wait gives the dialog time to appear. The current pointer position is captured
            // first so the pointer can be moved back after clicking 50 pixels in from the dialog's
            // top-left corner.
            ThreadUtil.sleep(500L)
            val startPoint = MouseInfo.getPointerInfo().location
            val endPos = Point(startX + 50, startY + 50)
            Screens.clickAndRestore(endPos, startPoint)
        }
    }

    @Composable
    private fun PreviewerContent() {
        MyMaterialTheme {
            Column(
                Modifier.fillMaxSize().background(MaterialTheme.colors.background).border(1.dp, MaterialTheme.colors.primaryVariant).focusable(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TitleBar()
                Divider(color = MaterialTheme.colors.primaryVariant)
                // A file that is neither text nor image shows only the title bar and divider.
                if (isText) {
                    TextPreviewer()
                } else if (isImage) {
                    ImagePreviewer()
                }
            }
        }
    }

    @Composable
    private fun ImagePreviewer() {
        // Nothing is drawn below the title bar when no painter can be made for the path.
        val painter = Composes.getPainter(file.canonicalPath)
        if (painter != null) {
            Row(
                Modifier.fillMaxSize(),
                Arrangement.Center,
                Alignment.CenterVertically
            ) {
                Image(
                    painter,
                    "Image"
                )
            }
        }
    }

    @Composable
    private fun TextPreviewer() {
        // remember seeds the field from the shared text only on first composition. After that,
        // each edit updates both the local state and the shared reference.
        val state = remember { mutableStateOf(text.get()) }
        TextField(
            value = state.value,
            onValueChange = {
                state.value = it
                text.set(it)
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = MaterialTheme.colors.onPrimary,
                fontSize = MaterialTheme.typography.h5.fontSize
            ),
            colors = TextFieldDefaults.textFieldColors(
                backgroundColor = MaterialTheme.colors.background,
                cursorColor = MaterialTheme.colors.onPrimary,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
    }

    @Composable
    private fun TitleBar() {
        Row(
            Modifier
                .fillMaxWidth()
                .height(titleBarHeight.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SelectionContainer {
                Text(
                    text = file.canonicalPath,
                    modifier = Modifier.fillMaxWidth(.6f).padding(start = 6.dp),
                    color = MaterialTheme.colors.onSecondary,
                    fontSize = MaterialTheme.typography.h6.fontSize
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                val hoverSize = 30.dp
                val sizeModifier = Modifier.height(18.dp).width(18.dp)
                // The save button is offered only for text files. It overwrites the file with the
                // edited text as UTF-8, shows a success notice when an action window provider
                // exists, and closes.
                if (isText) {
                    MyHoverable(
                        modifier = Modifier.height(hoverSize).width(hoverSize).onClick {
                            FileUtil.writeUtf8String(text.get(), file)
                            Composes.actionWindowProvider?.state?.showNotify(NotifyState.SUCCESS)
                            closeWindow()
                        },
                        contentAlignment = Alignment.Center,
                        content = saveIconContent,
                    )
                }

                // The file is passed as both arguments, together with
                // PreviewFileCallbackExtension's class name in the set. The list is sorted by
                // label, so an index into it matches the order of the buttons drawn below.
                val callbacks =
                    ActionCallbackExtensions.getExtendedCallbacks(file, file, setOf(PreviewFileCallbackExtension::class.java.name)).sortedBy { it.meaningfulLabel }
                callbacks.forEachIndexed { idx, c ->
                    MyHoverable(
                        c.meaningfulLabel,
                        Modifier.height(hoverSize).width(hoverSize).onClick {
                            // Sends the whole sorted list with the clicked index, so the receiver
                            // runs the callback at that index against the file. The preview then
                            // closes.
                            EventBus.emit(ActionResultShouldExecuteEvent(null, ActionResult("", callbacks = callbacks, result = file), idx, ignoreWindowBehavior = true))
                            closeWindow()
                        },
                        contentAlignment = Alignment.Center,
                    ) { _ ->
                        ResultCallbackIcon(c.icon, sizeModifier, MaterialTheme.colors.onSecondary)
                    }
                }
            }
        }
    }
}
