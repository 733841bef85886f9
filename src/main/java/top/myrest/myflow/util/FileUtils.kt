/*
 * File helpers: an existence check that accepts any value, and moving a file to the trash. The
 * move tries the AWT Desktop first; otherwise it writes the Trash files and info layout by hand
 * under the user's data directory.
 */
package top.myrest.myflow.util

import cn.hutool.core.date.DateUtil
import cn.hutool.core.io.FileUtil
import java.awt.Desktop
import java.io.File
import java.net.URLEncoder

object FileUtils {
    /**
     * Null and values that are not a File give false.
     */
    fun existsFile(value: Any?): Boolean = value is File && value.exists()

    /**
     * 移到桌面的回收站；桌面不支持时按 freedesktop 规范移到用户数据目录下的 Trash
     */
    fun moveToTrash(file: File) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            // When the desktop move reports false, the manual trash below is used.
            if (Desktop.getDesktop().moveToTrash(file)) return
        }
        // An unset or blank XDG_DATA_HOME falls back to .local/share in the home directory.
        val dataHome = System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.local/share"
        val trash = File(dataHome, "Trash")
        File(trash, "files").mkdirs()
        File(trash, "info").mkdirs()
        var name = file.name
        var i = 1
        // Both the files and info names are checked, so the two stay paired. a.txt becomes
        // a.1.txt, then a.2.txt, and a name without an extension becomes a.1.
        while (File(trash, "files/$name").exists() || File(trash, "info/$name.trashinfo").exists()) {
            name = "${file.nameWithoutExtension}.${i++}" + (if (file.extension.isEmpty()) "" else ".${file.extension}")
        }
        // Each path segment is percent-encoded and the slashes are kept. URLEncoder turns spaces
        // into +, so + is replaced with %20: /tmp/a b.txt becomes /tmp/a%20b.txt.
        val path = file.absolutePath.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
        // The info file is written before the move. The deletion date is local time without a
        // zone.
        File(trash, "info/$name.trashinfo").writeText("[Trash Info]\nPath=$path\nDeletionDate=${DateUtil.format(DateUtil.date(), "yyyy-MM-dd'T'HH:mm:ss")}\n")
        try {
            FileUtil.move(file, File(trash, "files/$name"), false)
        } catch (e: Exception) {
            // When the move fails, its info file is removed so no orphan entry is left, and the
            // error is thrown again.
            File(trash, "info/$name.trashinfo").delete()
            throw e
        }
    }
}
