/*
 * Holds the application's UI strings as mutable properties grouped into Shared, FileAction and
 * DateAction, each starting as an empty string. The companion lists which languages have a
 * matching file in the language folder under the app directory.
 */
package top.myrest.myflow.language

import cn.hutool.core.io.FileUtil
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType

/**
 * 应用的界面文本, 从 language/ 下的语言文件读取
 */
class LanguageBundle {
    var languageType: LanguageType = LanguageType.EN_US
    var wordSep = " "
    var shared = Shared()
    var fileAction = FileAction()
    var dateAction = DateAction()

    class Shared {
        var copyResult = ""
        var separateByBundledLanguage = ""
        var from = ""
        var history = ""
        var pick = ""
        var remove = ""
        var execute = ""
        var script = ""
        var open = ""
        var documentation = ""
        var preview = ""
        var saveAsFile = ""
        var placeholder = ""
        var scriptConsole = ""
        var success = ""
        var failure = ""
        var toggleWindow = ""
        var togglePin = ""
        var openFileChooser = ""
        var unpin = ""
    }

    class FileAction {
        var openFile = ""
        var copyFilePath = ""
        var openInFinder = ""
        var openInExplore = ""
        var copyFile = ""
        var copyFilename = ""
        var deleteFile = ""
        var copyMd5 = ""
        var copySha256 = ""
        var copyBase64 = ""
    }

    class DateAction {
        var copyDatetime = ""
        var copyEpochSecond = ""
        var copyEpochMilli = ""
    }

    companion object {
        /**
         * 应用目录 language/ 下的语言文件所属的语言, 文件名为 语言.yml, 如 ja_jp.yml
         */
        fun getExternalAvailableLanguages(): List<LanguageType> =
            FileUtil.file(AppInfo.appDir, "language").listFiles()?.mapNotNull {
                // A type named X_Y matches only the file x_y.yml exactly, so upper-case names or a
                // .yaml extension are skipped. If the folder is missing or is not a directory,
                // listFiles returns null and the list is empty.
                LanguageType.entries.firstOrNull { type -> it.name == type.name.lowercase() + ".yml" }
            } ?: emptyList()
    }
}
