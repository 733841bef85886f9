/*
 * Works out the platform once from os.name, and reads the user's language and country lazily on
 * first use. browse opens a URL through AWT Desktop when it supports browsing. Otherwise it runs
 * the system opener command and throws when that command fails or does not finish within 30
 * seconds.
 */
package top.myrest.myflow.util

import java.awt.Desktop
import java.net.URI
import java.util.concurrent.TimeUnit
import top.myrest.myflow.enumeration.PlatformType

object Platforms {
    val currPlatform: PlatformType = System.getProperty("os.name").lowercase().let {
        // win is checked before mac, and any name containing neither is treated as Linux.
        if (it.contains("win")) PlatformType.WINDOWS else if (it.contains("mac")) PlatformType.MACOS else PlatformType.LINUX
    }

    val platformInfo = PlatformInfo()

    class PlatformInfo {
        // The property is read on the first access to value and then cached.
        val userLanguage: Lazy<String?> = lazy { System.getProperty("user.language") }
        val userCountry: Lazy<String?> = lazy { System.getProperty("user.country") }
    }

    /**
     * 用桌面浏览器打开链接；Java 的桌面不能浏览时 (Linux 上常见) 交给系统的打开程序, 失败时抛出异常
     */
    fun browse(url: String) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
            return
        }
        val opener = if (currPlatform.isMac()) "open" else "xdg-open"
        // stderr is merged into stdout. The output is not read; only the exit status matters.
        val process = ProcessBuilder(opener, url).redirectErrorStream(true).start()
        // After a timeout, exitValue is not called, because the || stops at the first true test.
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw IllegalStateException("$opener can not open $url")
        }
    }
}
