/*
 * Picks a logo path for a file and guesses from its first bytes whether the file holds text.
 */
package top.myrest.myflow.util

import java.io.File
import java.io.IOException

object FileLogos {
    /** 可以直接显示的图片扩展名 */
    val img = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

    /**
     * Only directory versus anything else is checked, so a missing path also gets the file logo.
     */
    fun getLogo(file: File): String = if (file.isDirectory) "logos/folder.png" else "logos/file.png"

    /**
     * 按内容判断：开头 8000 字节中没有 0 字节的普通文件视为文本
     */
    @Suppress("UNUSED_PARAMETER")
    fun isText(file: File, extName: String?): Boolean {
        // Directories and missing paths are never text.
        if (!file.isFile) return false
        val head = try {
            // At most 8000 bytes are read. An empty file has no zero byte, so it counts as text.
            file.inputStream().use { it.readNBytes(8000) }
        } catch (e: IOException) {
            // A file that cannot be read counts as not text.
            return false
        }
        return head.none { it == 0.toByte() }
    }
}
