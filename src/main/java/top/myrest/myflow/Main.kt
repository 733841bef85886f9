/*
 * Boots the launcher in two stages. startApp loads the config, picks a language bundle, opens the
 * database and loads plugins, and creates no window. main then adds a shutdown hook, registers
 * native hooks and hotkeys, and builds the action window on the Swing event thread.
 */
package top.myrest.myflow

import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import javax.swing.SwingUtilities
import org.slf4j.LoggerFactory
import top.myrest.myflow.actionwindow.MyActionWindowProvider
import top.myrest.myflow.component.Composes
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.db.MyDb
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.event.Hotkeys
import top.myrest.myflow.event.NativeHooks
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.language.translate
import top.myrest.myflow.plugin.loadBuiltinPlugin
import top.myrest.myflow.plugin.loadExternalPlugins
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.initClass

private val log = LoggerFactory.getLogger("top.myrest.myflow.Main")

/**
 * 配置, 语言, 数据存储和插件; 不创建窗口
 */
fun startApp() {
    // This is loaded first, because the steps below read configuration.
    ConfigProps.load()
    // no file for the configured language: the shipped English texts, which translate below may bring to it
    val (languageType, text) = findAvailableLanguage("language", "", "yml", "").takeIf { it.second != null }
        ?: (LanguageType.EN_US to ResourceUtil.readUtf8Str("language/en_us.yml"))
    // The bundle records its own language, so the fallback pair stamps EN_US on the bundled
    // English text.
    AppInfo.currLanguageBundle = Jackson.yamlMapper.readValue(text!!, LanguageBundle::class.java).apply { this.languageType = languageType!! }
    MyDb.open(File(AppInfo.appDir, "myflow.db"))
    loadBuiltinPlugin()
    loadExternalPlugins()
    // plugins may bring the translator to the configured language
    translate(AppInfo.currLanguageBundle)
    // The provider class is created by name with the app's class loader. Its constructor registers
    // event listeners and toolbars, but no window exists yet.
    Composes.actionWindowProvider = initClass<MyActionWindowProvider>(AppInfo.runtimeProps.actionWindowProvider, AppInfo::class.java.classLoader)
}

fun main() {
    startApp()
    // On JVM exit, the configuration is written back before the database is closed.
    Runtime.getRuntime().addShutdownHook(Thread {
        ConfigProps.write()
        MyDb.close()
    })
    NativeHooks.register()
    Hotkeys.watch(AppInfo.runtimeProps.hotkeyTriggers)
    // Swing frames are built on the event thread. startApp has already set the provider, which the
    // !! below depends on.
    SwingUtilities.invokeLater {
        val provider = Composes.actionWindowProvider!!
        AppInfo.actionWindow = provider.createWindow()
        if (AppInfo.runtimeProps.showOnStartup) provider.visible = true
        log.info("action window created")
    }
}
