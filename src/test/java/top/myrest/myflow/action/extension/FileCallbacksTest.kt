/*
 * Tests the callbacks that appear on results whose result is a File. useFiles puts the given files
 * under keyword kwf, types it and runs a block. labels, exec and clip read callback labels, run a
 * callback by label on the first result and read the system clipboard. The tests cover the copy
 * callbacks, deleting to the trash, the digest extension when enabled, and which files get a
 * preview.
 */
package top.myrest.myflow.action.extension

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import top.myrest.myflow.AppInfo
import top.myrest.myflow.TestApp
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionParam
import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.action.Actions

/**
 * Relative to the working directory, and created when the file is loaded.
 */
val testDir = File("target/file-callbacks").apply { mkdirs() }

/** shows the existing files as results of the keyword kwf while block runs */
fun useFiles(vararg files: File, block: () -> Unit) {
    val handler = object : ActionKeywordHandler {
        // Files are filtered on every query, so a deleted file drops out when the results refresh.
        override fun queryAction(param: ActionParam) = files.filter { it.exists() }.map { ActionResult(result = it) }
    }
    // Starts the app before the handler is registered.
    TestApp.provider
    Actions.register("kwf", handler)
    try {
        TestApp.type("kwf")
        block()
    } finally {
        Actions.remove("kwf", handler)
    }
}

fun labels(idx: Int = 0) = TestApp.provider.state.results[idx].callbacks.map { it.label }

/**
 * Fails with the label as message when no callback has it, instead of running index -1.
 */
fun exec(label: String) = TestApp.provider.execute(labels().indexOf(label).also { assertTrue(it >= 0, label) }, 0)

fun clip(flavor: DataFlavor = DataFlavor.stringFlavor): Any = Toolkit.getDefaultToolkit().systemClipboard.getData(flavor)

class FileCallbacksTest {
    // The space in the name checks that paths and names are copied unchanged.
    private val file = File(testDir, "a b.txt").apply { writeText("abc") }

    @Test
    fun copyCallbacksReachTheClipboard() = useFiles(file) {
        // The full default callback order for a text file.
        assertEquals(listOf("Preview", "Open file", "Copy file path", "Open in Explorer", "Copy file", "Copy filename", "Delete file"), labels())
        exec("Copy file path")
        assertEquals(file.absolutePath, clip())
        exec("Copy filename")
        assertEquals("a b.txt", clip())
        exec("Copy file")
        // Copy file puts a file list on the clipboard.
        assertEquals(listOf(file), clip(DataFlavor.javaFileListFlavor))
    }

    @Test
    fun deleteMovesToTheTrashAndRefreshes() {
        // The trash is expected under XDG_DATA_HOME, which the test run must set.
        val trash = File(System.getenv("XDG_DATA_HOME") ?: "", "Trash").absoluteFile
        // Stops the test from touching a real user trash.
        assertTrue(trash.startsWith(File("target").absoluteFile), "XDG_DATA_HOME must be under target")
        // A unique name, so the trash entry gets no numbered suffix.
        val f = File(testDir, "d${System.nanoTime()}.txt").apply { writeText("x") }
        useFiles(f) {
            exec("Delete file")
            assertFalse(f.exists())
            // After deleting, the refresh shows no results, because the handler skips missing
            // files.
            assertEquals(emptyList(), TestApp.provider.state.results)
            assertTrue(File(trash, "files/${f.name}").isFile)
            // The name needs no encoding, so the encoded Path equals the plain absolute path.
            assertTrue(File(trash, "info/${f.name}.trashinfo").readText().contains("Path=${f.absolutePath}\n"))
        }
    }

    @Test
    fun digestsOfTheContentOnlyWhenEnabled() {
        // With the extension disabled, no digest labels appear.
        useFiles(file) { assertFalse("Copy MD5" in labels()) }
        val ext = DigestFileCallbackExtension()
        val disabled = AppInfo.runtimeProps.disabledCallbackExtensions
        // Removing the class name from the disabled set and registering the extension enables it.
        // finally undoes both.
        disabled.remove(ext.javaClass.name)
        ActionCallbackExtensions.register("top.myrest.myflow.builtin", ext)
        try {
            useFiles(file) {
                assertEquals(listOf("Copy MD5", "Copy SHA-256", "Copy Base64"), labels().takeLast(3))
                exec("Copy MD5")
                // The expected values are the test's fixed digests of the content abc.
                assertEquals("900150983cd24fb0d6963f7d28e17f72", clip())
                exec("Copy SHA-256")
                assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", clip())
                exec("Copy Base64")
                assertEquals("YWJj", clip())
            }
        } finally {
            ActionCallbackExtensions.remove(ext)
            disabled.add(ext.javaClass.name)
        }
    }

    @Test
    fun previewOnlyForSmallTextAndImages() {
        // One byte below 32 KiB gets a preview, and exactly 32 KiB does not.
        val small = File(testDir, "s.log").apply { writeText("x".repeat(32 * 1024 - 1)) }
        val big = File(testDir, "b.log").apply { writeText("x".repeat(32 * 1024)) }
        // The zero byte makes isText say not text.
        val binary = File(testDir, "b.bin").apply { writeBytes(byteArrayOf(65, 0, 66)) }
        val img = File(testDir, "i.png")
        val rnd = Random(1)
        // Random pixels with a fixed seed make the PNG larger than 32 KiB, checked next, so images
        // preview regardless of size.
        val image = BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 128, 128, IntArray(128 * 128) { rnd.nextInt() }, 0, 128) }
        ImageIO.write(image, "png", img)
        assertTrue(img.length() > 32 * 1024)
        // A special file that cannot be read.
        val unreadable = File("/proc/self/mem")
        useFiles(small, big, binary, img, testDir, unreadable) {
            // Only the first label is checked: the small text and the image get Preview. The large
            // file, the binary file, the directory and the unreadable file do not.
            assertEquals(listOf(true, false, false, true, false, false), List(6) { labels(it)[0] == "Preview" })
        }
    }
}
