/*
 * Process-wide holder for the data directory, the bundled version.yml (parsed on first access),
 * and late-set slots for the runtime config, the language bundle and the action window. Startup
 * code assigns the late-set slots before other code reads them.
 */
package top.myrest.myflow

import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import top.myrest.myflow.actionwindow.ActionWindow
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.util.Jackson

object AppInfo {
    /** 应用目录: 系统属性 myflow.appDir, 默认为用户目录下的 .myflow */
    val appDir: File = File(System.getProperty("myflow.appDir") ?: "${System.getProperty("user.home")}/.myflow")

    /**
     * This is rebuilt from appDir on every read, so it follows the directory chosen when AppInfo
     * was first loaded.
     */
    val configurationFile: File get() = File(appDir, "config.yml")

    lateinit var runtimeProps: ConfigProps

    lateinit var currLanguageBundle: LanguageBundle

    /** 随程序发布的设置 (version.yml) */
    val versionProps: VersionProps by lazy { Jackson.yamlMapper.readValue(ResourceUtil.readUtf8Str("version.yml"), VersionProps::class.java) }

    val guideDocUrl: String get() = versionProps.guideDocUrl

    /**
     * This is assigned on the Swing event thread in main, so reading it before that block runs
     * throws.
     */
    lateinit var actionWindow: ActionWindow

    /**
     * Jackson fills these through the setters, so any key missing from version.yml stays an empty
     * string.
     */
    class VersionProps {
        var version = ""
        var host = ""
        var guideDocUrl = ""
    }
}
