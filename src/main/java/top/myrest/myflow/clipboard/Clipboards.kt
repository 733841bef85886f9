/*
 * Writes text or a single file to the system clipboard and, after each write, emits a
 * ClipboardChangedEvent on EventBus carrying a ClipboardContent with that text or file list. The
 * event is emitted on the caller's thread right after setContents returns.
 */
package top.myrest.myflow.clipboard

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import top.myrest.myflow.event.ClipboardChangedEvent
import top.myrest.myflow.event.EventBus

/**
 * 写入剪贴板的内容，text 与 files 至少有一个
 */
data class ClipboardContent(val text: String? = null, val files: List<File>? = null)

/**
 * 系统剪贴板，每次写入后发出 [ClipboardChangedEvent]
 */
object Clipboards {

    fun setText(text: String) {
        // Passing null as the owner means no ClipboardOwner is told when another program later
        // replaces the contents.
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        EventBus.emit(ClipboardChangedEvent(ClipboardContent(text = text)))
    }

    /**
     * A null value is written as the text "null", because Kotlin's toString on a null receiver
     * returns that string.
     */
    fun setAsText(value: Any?) = setText(value.toString())

    fun setFile(file: File) {
        val files = listOf(file)
        // The transferable offers only the file-list flavor, so a reader asking for plain text
        // gets UnsupportedFlavorException.
        val transferable = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)

            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor

            override fun getTransferData(flavor: DataFlavor): Any {
                if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
                return files
            }
        }
        Toolkit.getDefaultToolkit().systemClipboard.setContents(transferable, null)
        // The event carries the same one-element list that was handed to the clipboard.
        EventBus.emit(ClipboardChangedEvent(ClipboardContent(files = files)))
    }
}
