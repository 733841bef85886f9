/*
 * Keeps process-wide UI helpers: one ActionWindowState per pin in a snapshot state map, so
 * composables observing it see pins being added and removed, and a cache of decoded images.
 * resolveLogo turns a plugin's logo settings into a File, a resource URL or the default resource
 * path, and getPainter decodes any of these into a BitmapPainter.
 */
package top.myrest.myflow.component

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.skia.Image
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.plugin.Plugins

object Composes {
    /** 配置 actionWindowProvider 指定的操作窗口提供者 */
    var actionWindowProvider: MyActionWindowProvider? = null

    /**
     * Entries stay until removeStateCache is called for the pin; getState itself never removes
     * one.
     */
    private val stateCache = mutableStateMapOf<String, ActionWindowState>()

    /**
     * Keys are the path objects themselves, so a URL and its string form are cached as separate
     * entries.
     */
    private val painterCache = ConcurrentHashMap<Any, Painter>()

    /**
     * Creates and stores a state on the first request, so later calls with the same pinId return
     * that same instance.
     */
    fun getState(pinId: String): ActionWindowState = stateCache[pinId] ?: ActionWindowState().also { stateCache[pinId] = it }

    fun removeStateCache(pinId: String) {
        stateCache.remove(pinId)
    }

    /**
     * 插件的图标: 先取 logo, 为空则取 defaultLogo; 在插件目录中的为文件, 否则从插件的类加载器中取资源。
     * 第二项表示是否找到了图标, 找不到时为默认的插件图标
     */
    fun resolveLogo(pluginId: String, logo: String?, defaultLogo: String?): Pair<Any?, Boolean> {
        // Blank strings count as missing: a blank logo with defaultLogo "a.png" resolves to
        // "a.png". If both are blank or null, the default plugin icon path is returned with false.
        val name = logo?.takeIf { it.isNotBlank() } ?: defaultLogo?.takeIf { it.isNotBlank() } ?: return "logos/plugin.png" to false
        val info = Plugins.getInfo(pluginId)
        val file = info?.path?.takeIf { it.isNotBlank() }?.let { File(it, name) }
        if (file != null && file.exists()) return file to true
        // A plugin with no info or no class loader falls back to the application's class loader.
        val url = (info?.classLoader ?: Composes::class.java.classLoader).getResource(name)
        // A found resource is returned as a URL, which getPainter later reads through its URL
        // branch.
        return (url ?: "logos/plugin.png") to (url != null)
    }

    /**
     * 图片的 Painter: 文件, 链接, 文件路径或类路径资源; 读不出时为 null
     */
    fun getPainter(path: Any?): Painter? {
        if (path == null) return null
        // files may change on disk, so only resources and links are cached
        val file = path as? File ?: File(path.toString()).takeIf { it.isFile }
        if (file == null) painterCache[path]?.let { return it }
        val bytes = try {
            when {
                file != null -> file.readBytes()
                path is URL -> path.readBytes()
                else -> Composes::class.java.classLoader.getResource(path.toString().removePrefix("/"))?.readBytes()
            }
        } catch (e: Exception) {
            null
        } ?: return null
        val painter = try {
            BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
        } catch (e: Exception) {
            // Bytes that do not decode as an image also give null without caching.
            return null
        }
        if (file == null) painterCache[path] = painter
        return painter
    }
}
