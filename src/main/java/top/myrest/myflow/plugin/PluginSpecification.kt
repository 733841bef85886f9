/*
 * Holds a plugin's descriptor as mutable fields with defaults; the lateinit fields stay unset
 * until assigned, and reading them earlier throws. Nested classes describe the services, vendors,
 * build range, dependencies, actions, groups and placeholder updaters that the descriptor lists.
 * getPluginName picks a display name for the current runtime language, possibly by translating a
 * localized name. isValid checks the required fields and turns an access to an unset field into a
 * false result carrying the exception.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PlatformType

@Suppress("MemberVisibilityCanBePrivate", "SpellCheckingInspection")
class PluginSpecification {

    lateinit var id: String
    lateinit var name: String
    var names: Map<LanguageType, String> = emptyMap()
    var entry = ""
    var customizeLoader = "default"
    lateinit var version: String
    var logo = ""
    var homepage = ""
    var sourceCode = ""
    lateinit var compatibleVersion: CompatibleVersion
    /**
     * owner.name and categories are required for strict validation
     * other fields are optional
     */
    var owner: Vendor? = null
    var contributors: List<Vendor> = emptyList()
    var categories: List<Category> = emptyList()
    var dependOnPlugins: List<DependOnPlugin> = emptyList()
    var cycleListener = ""
    /**
     * Defaults to all three listed platforms, so a descriptor that never sets this field targets
     * each of them.
     */
    var platforms: List<PlatformType> = listOf(PlatformType.WINDOWS, PlatformType.MACOS, PlatformType.LINUX)
    var languageBundleName: String? = null
    var groups: List<Group> = emptyList()
    var actions: List<ActionKeywordProps> = emptyList()
    var actionResultCallbackExtensions: List<NamedService> = emptyList()
    var actionWindows: List<NamedService> = emptyList()
    var placeholderUpdaters: List<PlaceholderUpdater> = emptyList()
    var themes: List<NamedService> = emptyList()
    var httpModules: List<String> = emptyList()
    @Deprecated("no longer be used, please use translators")
    var translator: NamedService? = null
    var translators: List<NamedService> = emptyList()
    var dataEncryptors: List<String> = emptyList()
    var dataSyncServices: List<NamedService> = emptyList()
    var localizationMatchers: List<NamedService> = emptyList()

    /**
     * Prefers the list; only when it is empty does it wrap the deprecated single translator, e.g.
     * no translators plus one translator gives a one-element list, and neither gives an empty
     * list.
     */
    val compatibleTranslators: List<NamedService>
        get() = translators.ifEmpty { translator?.let { listOf(it) } ?: emptyList() }

    /**
     * English returns name at once; otherwise source languages are tried in the order given for
     * the current language, and the first that has both an entry in names and an available
     * translator decides the result, falling back to name.
     */
    fun getPluginName(): String {
        if (AppInfo.runtimeProps.language.isEnglish()) {
            return this.name
        }
        LanguageType.getAvailableLanguages()[AppInfo.runtimeProps.language]?.forEach { lang ->
            // translate the first localized name that has an available translator into the current language
            names[lang]?.let {
                Plugins.getFirstAvailableTranslator(lang, AppInfo.runtimeProps.language)?.let { translator ->
                    return translator.translate(it)
                }
            }
        }
        return this.name
    }

    /**
     * Reading an unset id, name, version or compatibleVersion throws inside the try, which yields
     * (false, ex); a normal check yields a null exception. Only untilBuild is checked, and it must
     * be above zero.
     */
    fun isValid(strict: Boolean): Pair<Boolean, Exception?> {
        return try {
            var valid = id.isNotEmpty() && name.isNotEmpty() && version.isNotEmpty() && compatibleVersion.untilBuild > 0
            if (valid && strict) {
                // Strict mode fails when owner is null or has an empty name, or when categories is
                // empty.
                valid = owner?.let {
                    it.name.isNotEmpty() && categories.isNotEmpty()
                } ?: false
            }
            Pair(valid, null)
        } catch (ex: Exception) {
            Pair(false, ex)
        }
    }

    class NamedService {
        lateinit var service: String
        lateinit var nameBundleId: String

        /**
         * The no-argument constructor leaves both fields unset until assigned.
         */
        constructor()
        constructor(service: String, nameBundleId: String) {
            this.service = service
            this.nameBundleId = nameBundleId
        }
    }

    class Vendor {
        lateinit var name: String
        var email = ""
        var homepage = ""

        constructor()
        constructor(name: String, email: String, homepage: String) {
            this.name = name
            this.email = email
            this.homepage = homepage
        }
    }

    class CompatibleVersion {
        /**
         * With the default of zero for untilBuild, isValid reports the descriptor invalid.
         */
        var sinceBuild = 0
        var untilBuild = 0

        constructor()
        constructor(sinceBuild: Int, untilBuild: Int) {
            this.sinceBuild = sinceBuild
            this.untilBuild = untilBuild
        }
    }

    class DependOnPlugin {
        lateinit var id: String
        var optional = false
    }

    enum class Category {
        THEME,
        PRODUCTIVITY,
        LANGUAGE,
        DEVELOP_TOOL,
        MEDIA,
        SECURITY,
        SEARCHING,
        GAME,
        NEWS,
        ENTERTAINMENT,
        ACTION_WINDOW,
        PLUGIN_SUPPORT,
        OTHERS
    }

    class ActionKeywordProps {
        var pinName = ""
        var nameBundleId = ""
        var logo = ""
        var placeholderBundleId = ""
        var groupId = ""
        var toolbar = ""
        var descriptionBundleId = ""
        var unsupportedPlatforms: List<PlatformType> = emptyList()
        lateinit var keywords: List<String>
        lateinit var handler: String
        
        /**
         * Joins with a dot, e.g. plugin "p" and pin name "x" give "p.x"; an empty pin name gives
         * "p.".
         */
        fun getPinId(pluginId: String): String {
            return "$pluginId.$pinName"
        }

        /**
         * A user keyword list stored under this handler replaces the declared keywords; without
         * one, keywords must already be set or reading it throws.
         */
        fun getUserKeywords(): List<String> {
            return AppInfo.runtimeProps.userKeywords.get(handler) ?: keywords
        }
    }

    class Group {
        var id = ""
        var nameBundleId = ""
    }

    class PlaceholderUpdater {
        lateinit var updater: String
        lateinit var previewText: String
    }
}
