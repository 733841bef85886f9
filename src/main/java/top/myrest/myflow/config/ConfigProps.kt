/*
 * Holds the application's settings with their defaults, reads them from a YAML configuration file,
 * writes them back, and exposes the loaded instance through AppInfo.runtimeProps. load must run
 * first: if the file exists and parses, the parsed object becomes runtimeProps; otherwise a fresh
 * instance with a language detected from the platform locale replaces it and write persists it.
 * The nested ServicePriority, TranslatorPriority, EncryptAlgorithm and HotkeyPair types are value
 * holders stored inside the settings. Each has a no-argument constructor plus mutable properties,
 * so the YAML mapper can create and fill it.
 */
package top.myrest.myflow.config

import cn.hutool.core.io.FileUtil
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionPlaceholderDefaultUpdater
import top.myrest.myflow.action.AppGuideDocToolbar
import top.myrest.myflow.action.OpenFileChooserActionHandler
import top.myrest.myflow.action.ToggleActionWindowPinStateActionHandler
import top.myrest.myflow.action.ToggleActionWindowVisibleActionHandler
import top.myrest.myflow.action.UnpinKeywordActionHandler
import top.myrest.myflow.enumeration.CornerType
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.MouseButton
import top.myrest.myflow.util.Jackson
import top.myrest.myflow.util.Platforms

@Suppress("EqualsOrHashCode", "SpringElInspection")
class ConfigProps {
    var language: LanguageType = LanguageType.EN_US
    var theme: String = "top.myrest.myflow.baseimpl.theme.LightTheme"
    var showOnStartup: Boolean = true
    var runOnBoot: Boolean = false
    var actionPlaceholderUpdater = ActionPlaceholderDefaultUpdater::class.java.name
    var pinActionWindowOnStartupShow: Boolean = false
    var autoUpdate: Boolean = true
    var allowActionTextTypeSpecified: Boolean = false
    var opacity: Float = 1f
    /**
     * These lists are mutable, so callers can add or remove ids in place on the shared
     * runtimeProps instance.
     */
    var disabledPluginIds: MutableList<String> = ArrayList()
    var disabledActionHandlers: MutableList<String> = ArrayList()
    var disabledCallbackExtensions: MutableList<String> = mutableListOf("top.myrest.myflow.action.extension.DigestFileCallbackExtension")
    var externalPluginPaths: MutableList<String> = ArrayList()
    /**
     * ConcurrentHashMap allows concurrent access but rejects null keys and null values.
     */
    var userKeywords: ConcurrentHashMap<String, List<String>> = ConcurrentHashMap()
    var actionWindowProvider: String = "top.myrest.myflow.actionwindow.MyActionWindowProvider"
    var pinActions: MutableList<String> = mutableListOf("top.myrest.myflow.builtin.File", "top.myrest.myflow.builtin.Clipboard.Func")
    var enabledMainToolbar: MutableList<String> = mutableListOf(
            "top.myrest.myflow.action.my.ScreenshotToolbar",
            "top.myrest.myflow.qrcode.QrcodeDecodeScannerToolbar",
            "top.myrest.myflow.baseimpl.setting.AppSettingsToolbar",
            "top.myrest.myflow.action.my.AppAboutToolbar",
            AppGuideDocToolbar::class.java.name
    )
    /**
     * LinkedHashMap keeps insertion order, so entries are serialized in the order they were added.
     */
    var cornerTriggers: LinkedHashMap<CornerType, String> = LinkedHashMap()
    /**
     * Each key is a cron expression and each value is the class name of the handler it triggers.
     */
    var cronTriggers: LinkedHashMap<String, String> = linkedMapOf("0 0 12 * * 1" to "top.myrest.myflow.file.searcher.FileReindexHandler")
    /**
     * The lambda is invoked immediately, so the platform check runs once per new instance. On
     * macOS the file chooser is META+O and unpinning is META+W; elsewhere they are CONTROL+O and
     * CONTROL+F4. Only the first two entries are marked global (true).
     */
    var hotkeyTriggers: LinkedHashMap<String, HotkeyPair?> = {
        val openFileChooserKey = if (Platforms.currPlatform.isMac()) "META+O" else "CONTROL+O"
        val unpinActionWindowKey = if (Platforms.currPlatform.isMac()) "META+W" else "CONTROL+F4"
        linkedMapOf<String, HotkeyPair?>("META+SPACE" to HotkeyPair(true, ToggleActionWindowVisibleActionHandler::class.java.name),
                    "CONTROL*2" to HotkeyPair(true, ToggleActionWindowPinStateActionHandler::class.java.name),
                    openFileChooserKey to HotkeyPair(false, OpenFileChooserActionHandler::class.java.name),
                    unpinActionWindowKey to HotkeyPair(false, UnpinKeywordActionHandler::class.java.name)
        )}()
    var mouseGestureTriggers: LinkedHashMap<String, String> = LinkedHashMap()
    var mouseLongClickTriggers: LinkedHashMap<MouseButton, String> = LinkedHashMap()
    var httpPort: Int = 8177
    var mouseLongClickMinDuration = 1000
    var actionWindowInitWidth: Int = 700
    var exitActionFocusModeKey: String = "exit"
    var proxy: String = ""
    @Deprecated("no longer be used")
    var translators: MutableList<TranslatorPriority> = ArrayList()
    var localizationMatchers: MutableList<ServicePriority> = ArrayList()
    var encryptAlgorithm = EncryptAlgorithm("top.myrest.myflow.builtin", "simple encryptor")
    var enabledDataSyncServices: MutableSet<String> = LinkedHashSet()
    @Suppress("MemberVisibilityCanBePrivate")
    var enableNotificationSound: Boolean = false

    /**
     * Only the setter is synchronized, on this instance, so concurrent writes take turns; the
     * getter takes no lock.
     */
    var lastSyncFromAt: Long = 0
        @Synchronized set

    /**
     * Although values are typed Any?, ConcurrentHashMap throws NullPointerException on a put with
     * a null value.
     */
    var paramMap = ConcurrentHashMap<String, Any?>()

    // falls back to the default when the key is missing or the lookup fails
    @Suppress("UNCHECKED_CAST")
    fun <T> getParam(key: String, defaultValue: T): T {
        // The cast to T is unchecked and erased, so a wrong type fails at the caller's use instead
        // of here. For example, if paramMap["x"] holds "5", getParam("x", 0) returns the String,
        // and a caller assigning the result to an Int gets the ClassCastException.
        return (try {
            paramMap[key] ?: defaultValue
        } catch (e: Exception) {
            defaultValue
        }) as T
    }

    /**
     * Missing user language or country count as EN and US. ZH with CN gives ZH_CN; ZH with any
     * other country, such as TW or HK, gives ZH_TW; every other language gives EN_US. Returns this
     * so load can chain it onto a new instance.
     */
    private fun detectLanguage(): ConfigProps {
        val lang = Platforms.platformInfo.userLanguage.value?.uppercase() ?: "EN"
        val country = Platforms.platformInfo.userCountry.value?.uppercase() ?: "US"
        val locale = "${lang}_${country}"
        language = if (locale == "ZH_CN") LanguageType.ZH_CN
        else if (lang == "ZH") LanguageType.ZH_TW else LanguageType.EN_US
        return this
    }

    /**
     * Only the fields listed below are compared. Two configs that differ only in other fields,
     * such as runOnBoot, autoUpdate, proxy, encryptAlgorithm, mouseLongClickTriggers or
     * lastSyncFromAt, are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means an instance of a subclass never equals a ConfigProps.
        if (javaClass != other?.javaClass) return false

        other as ConfigProps

        if (language != other.language) return false
        if (theme != other.theme) return false
        if (showOnStartup != other.showOnStartup) return false
        if (actionPlaceholderUpdater != other.actionPlaceholderUpdater) return false
        if (pinActionWindowOnStartupShow != other.pinActionWindowOnStartupShow) return false
        if (allowActionTextTypeSpecified != other.allowActionTextTypeSpecified) return false
        if (opacity != other.opacity) return false
        if (disabledPluginIds != other.disabledPluginIds) return false
        if (disabledActionHandlers != other.disabledActionHandlers) return false
        if (externalPluginPaths != other.externalPluginPaths) return false
        if (userKeywords != other.userKeywords) return false
        if (actionWindowProvider != other.actionWindowProvider) return false
        if (pinActions != other.pinActions) return false
        if (enabledMainToolbar != other.enabledMainToolbar) return false
        if (cornerTriggers != other.cornerTriggers) return false
        if (cronTriggers != other.cronTriggers) return false
        if (hotkeyTriggers != other.hotkeyTriggers) return false
        if (mouseGestureTriggers != other.mouseGestureTriggers) return false
        if (httpPort != other.httpPort) return false
        if (mouseLongClickMinDuration != other.mouseLongClickMinDuration) return false
        if (actionWindowInitWidth != other.actionWindowInitWidth) return false
        if (exitActionFocusModeKey != other.exitActionFocusModeKey) return false
        // paramMap is compared by map equality, so its stored values need meaningful equals
        // themselves.
        if (paramMap != other.paramMap) return false

        return true
    }

    /**
     * Uses exactly the fields equals uses, so equal configs hash alike. Because every field is
     * mutable, changing one after the instance is put in a hash-based collection makes it
     * unfindable there.
     */
    override fun hashCode(): Int {
        var result = language.hashCode()
        result = 31 * result + theme.hashCode()
        result = 31 * result + showOnStartup.hashCode()
        result = 31 * result + actionPlaceholderUpdater.hashCode()
        result = 31 * result + pinActionWindowOnStartupShow.hashCode()
        result = 31 * result + allowActionTextTypeSpecified.hashCode()
        result = 31 * result + opacity.hashCode()
        result = 31 * result + disabledPluginIds.hashCode()
        result = 31 * result + disabledActionHandlers.hashCode()
        result = 31 * result + externalPluginPaths.hashCode()
        result = 31 * result + userKeywords.hashCode()
        result = 31 * result + actionWindowProvider.hashCode()
        result = 31 * result + pinActions.hashCode()
        result = 31 * result + enabledMainToolbar.hashCode()
        result = 31 * result + cornerTriggers.hashCode()
        result = 31 * result + cronTriggers.hashCode()
        result = 31 * result + hotkeyTriggers.hashCode()
        result = 31 * result + mouseGestureTriggers.hashCode()
        // Int fields are added directly, since an Int's hash is its own value.
        result = 31 * result + httpPort
        result = 31 * result + mouseLongClickMinDuration
        result = 31 * result + actionWindowInitWidth
        result = 31 * result + exitActionFocusModeKey.hashCode()
        result = 31 * result + paramMap.hashCode()
        return result
    }

    companion object {
        private val log = LoggerFactory.getLogger(ConfigProps::class.java)

        /**
         * A successful parse returns early, so an existing valid file is never rewritten by
         * loading.
         */
        fun load() {
            log.info("prepare to load config yaml file: {}", AppInfo.configurationFile.absolutePath)
            if (AppInfo.configurationFile.exists()) {
                val configText = FileUtil.readUtf8String(AppInfo.configurationFile)
                log.info("prepare to parse config yaml")
                try {
                    // The mapper starts from the no-argument constructor, so any field absent from
                    // the YAML keeps its Kotlin default.
                    AppInfo.runtimeProps = Jackson.yamlMapper.readValue(configText, ConfigProps::class.java)
                    log.info("config file loaded")
                    return
                } catch (e: Exception) {
                    // The exception itself is not logged. Falling through means the unparsable
                    // file is overwritten with defaults by the write below.
                    log.error("detect your config file is damaged, prepare to reset to default")
                }
            }
            // missing or unparsable config: reset to defaults and persist them
            log.info("config file not found, use default")
            // Language detection runs only on this path, so the language from a loaded file is
            // never replaced.
            AppInfo.runtimeProps = ConfigProps().detectLanguage()
            this.write()
        }

        /**
         * Overwrites the whole configuration file with the current settings encoded as UTF-8 YAML.
         */
        fun write() {
            log.info("prepare to convert config properties to string")
            // Serializes whatever AppInfo.runtimeProps holds, so it must be assigned before this is
            // called.
            val configText = Jackson.toYamlString(AppInfo.runtimeProps)
            log.info("prepare to write config content to disk")
            FileUtil.writeUtf8String(configText, AppInfo.configurationFile)
            log.info("write config success")
        }
    }

    /**
     * Identity depends on service alone and ignores enabled, so list contains and remove match
     * entries by service name. The class is open so TranslatorPriority can extend it.
     */
    open class ServicePriority() {
        constructor(service: String, enabled: Boolean) : this() {
            this.service = service
            this.enabled = enabled
        }

        var service: String = ""
        var enabled: Boolean = true

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ServicePriority

            return service == other.service
        }

        override fun hashCode(): Int {
            return service.hashCode()
        }
    }

    /**
     * Keeps translator and service in step, so a TranslatorPriority built with a name compares
     * equal to a ServicePriority with the same service.
     */
    @Deprecated(message = "no longer be used")
    class TranslatorPriority() : ServicePriority() {
        constructor(translator: String, enabled: Boolean) : this() {
            this.translator = translator
            service = translator
            this.enabled = enabled
        }

        /**
         * With READ_ONLY, Jackson writes translator but ignores it when reading. After a load, the
         * value is restored through the serialized service field, and translator stays empty.
         */
        @JsonProperty(access = JsonProperty.Access.READ_ONLY)
        var translator: String = ""
            set(value) {
                field = value
                // A blank value leaves service unchanged. For example, setting translator to ""
                // after "a" keeps service as "a".
                if (value.isNotBlank()) service = value
            }
    }

    /**
     * Reading either lateinit property before it is set throws
     * UninitializedPropertyAccessException. Without its own equals, instances compare by identity.
     */
    class EncryptAlgorithm() {
        lateinit var pluginId: String
        lateinit var algorithmName: String
        constructor(pluginId: String, algorithmName: String): this() {
            this.pluginId = pluginId
            this.algorithmName = algorithmName
        }
    }

    /**
     * The global flag defaults to false when absent from the YAML; handlerName has no default and
     * must be present.
     */
    class HotkeyPair() {
        var global: Boolean = false
        lateinit var handlerName: String
        constructor(global: Boolean, handlerName: String): this() {
            this.global = global
            this.handlerName = handlerName
        }

        // ConfigProps.equals compares hotkeyTriggers, so a pair read back from YAML must equal the one written
        override fun equals(other: Any?) = other is HotkeyPair && global == other.global && handlerName == other.handlerName

        /**
         * Matches equals by combining the same two fields, so equal pairs hash alike. For example,
         * true with "h" gives 31 * true.hashCode() + "h".hashCode().
         */
        override fun hashCode() = 31 * global.hashCode() + handlerName.hashCode()
    }
}
