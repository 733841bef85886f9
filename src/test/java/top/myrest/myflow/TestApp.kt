package top.myrest.myflow

import cn.hutool.core.io.FileUtil
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.component.Composes

/**
 * Starts the program once per test JVM as main does, without its window: the app folder is the system
 * property myflow.appDir (target/test-app), emptied first.
 */
object TestApp {
    private val started by lazy {
        FileUtil.del(AppInfo.appDir)
        startApp()
        true
    }

    val provider: MyActionWindowProvider
        get() {
            check(started)
            return Composes.actionWindowProvider!!
        }

    /** types the text into the main pin as the window does and returns the titles of the results */
    fun type(text: String): List<String> {
        provider.setAction(provider.pin, text, false)
        return provider.state.results.map { it.getTitleString() }
    }
}
