/*
 * Keeps a registry of parsed plugins keyed by plugin id, plus caches of action handler objects
 * keyed by handler name. It also builds the ordered lists of localization matchers and translators
 * that running plugins provide. Registry entries are never changed in place: each update reads the
 * current entry and writes back a copy. Matcher and translator discovery creates services through
 * the owning plugin's class loader, stores the new instances back in the registry, and may add
 * newly seen services to the runtime settings, whose list order decides the result. runForPlugin
 * and runWithLoader run a block under a plugin's context class loader and log tags.
 */
package top.myrest.myflow.plugin

import java.util.concurrent.ConcurrentHashMap
import org.slf4j.MDC
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.config.ConfigProps
import top.myrest.myflow.dev.DevProps
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.LocalizationMatcher
import top.myrest.myflow.language.LocalizedMatching
import top.myrest.myflow.language.Translator
import top.myrest.myflow.util.getJavaClassName
import top.myrest.myflow.util.initClass
import top.myrest.myflow.util.unionName

object Plugins {

    // 插件配置文件名
    const val PLUGIN_SPEC_NAME = "plugin-spec.yml"

    // 已加载的插件信息
    private val infoMap = ConcurrentHashMap<String, ParsedPluginInfo>()

    // 动作Handler实例缓存
    private val actionHandlerCache = ConcurrentHashMap<String, PluginActionKeywordHandler?>()

    // 动作Handler属性缓存
    private val keywordPropsCache = ConcurrentHashMap<String, PluginSpecification.ActionKeywordProps?>()

    fun getInfo(pluginId: String): ParsedPluginInfo? {
        return infoMap[pluginId]
    }

    fun removeInfo(pluginId: String) {
        // Removing an unknown id does nothing. For a known id, every handler name declared by its
        // actions is evicted from both handler caches, so a later lookup loads fresh objects.
        val info = infoMap.remove(pluginId) ?: return
        // 清理关联的 actionHandler 缓存
        info.specification.actions.forEach { action ->
            actionHandlerCache.remove(action.handler)
            keywordPropsCache.remove(action.handler)
        }
    }

    /**
     * 获取动作关键词属性
     */
    fun getKeywordProps(handlerName: String?): PluginSpecification.ActionKeywordProps? {
        if (handlerName.isNullOrEmpty()) {
            return null
        }
        // computeIfAbsent records nothing when the loader returns null, so a name that fails to
        // resolve is retried on every call instead of being cached as missing.
        return keywordPropsCache.computeIfAbsent(handlerName) { name ->
            loadKeywordProps(name)
        }
    }

    /**
     * 获取动作关键词Handler实例
     */
    fun getActionHandler(handlerName: String?): PluginActionKeywordHandler? {
        if (handlerName.isNullOrEmpty()) {
            return null
        }
        return actionHandlerCache.computeIfAbsent(handlerName) { name ->
            loadActionHandler(name)
        }
    }

    /**
     * 根据名称尝试查找插件
     */
    fun searchByName(keyword: String): List<ParsedPluginInfo> {
        // Plugins in every state are searched. A plugin matches if its raw specification name
        // contains the keyword, ignoring case, or if localized matching accepts the keyword
        // against getPluginName.
        return listPluginInfo().filter { info ->
            info.specification.name.contains(keyword, ignoreCase = true)
                    || LocalizedMatching.isMatch(keyword, info.specification.getPluginName()).matched
        }

    }

    fun listPluginInfo(onlyRunningState: Boolean = false): List<ParsedPluginInfo> {
        return if (onlyRunningState) {
            infoMap.values.filter { it.state.isRunning() }
        } else infoMap.values.toList()
    }

    fun putInfo(info: ParsedPluginInfo) {
        // 若已开始加载则不能替换，等待状态更新为已经停止后再进行操作
        val running = getInfo(info.specification.id)?.state?.isRunning() ?: false
        // An entry is replaced only when it is absent or not running. While the current entry
        // runs, the new info is dropped without notice, so its state must first be moved to
        // stopped through updateState.
        if (!running) {
            infoMap[info.specification.id] = info
        }
    }

    fun reBundleLanguage(pluginId: String, languageBundle: Any?) {
        val info = getInfo(pluginId) ?: return
        // Unknown ids are ignored; otherwise only the bundle changes and every other field is
        // carried over by copy.
        infoMap[pluginId] = info.copy(languageBundle = languageBundle)
    }

    fun <T> ParsedPluginInfo?.runWithLoader(block: () -> T): T? {
        // Without parsed info the block runs on the caller's current loader. A plugin whose
        // classLoader is null also runs directly, through runForPlugin.
        return if (this == null) {
            block()
        } else {
            classLoader.runForPlugin(specification, block)
        }
    }

    fun <T> ClassLoader?.runForPlugin(spec: PluginSpecification, block: () -> T): T {
        if (this == null) {
            // 系统内置不需要切换
            return block()
        }
        // The previous loader and a copy of the caller's MDC map are captured before switching, so
        // the finally block can restore both even when the block throws or nests another plugin's
        // call.
        val currLoader = Thread.currentThread().contextClassLoader
        val callerContext = MDC.getCopyOfContextMap()
        try {
            Thread.currentThread().contextClassLoader = this
            MDC.put("pluginId", spec.id)
            MDC.put("loaderName", this.unionName())
            return block()
        } finally {
            Thread.currentThread().contextClassLoader = currLoader
            // Put back the caller's log context, with its own keys or an outer plugin's tags.
            if (callerContext == null) MDC.clear() else MDC.setContextMap(callerContext)
        }
    }

    fun updateState(pluginId: String, state: PluginState) {
        val info = getInfo(pluginId) ?: return
        infoMap[pluginId] = info.copy(state = state)
    }

    /**
     * 获取本地化匹配器列表
     * 优先级
     * 1、默认设置的优先级
     * 2、插件启动顺序
     * 3、插件描述文件中的定义的优先级
     **/
    fun getLocalizationMatchers(): List<LocalizationMatcher> {
        // The service-to-enabled flags are read once, before the loop, so services added to the
        // settings during this call are still treated as unknown by later lookups in it.
        val services = AppInfo.runtimeProps.localizationMatchers.associate { it.service to it.enabled }
        val matchers = listPluginInfo(true).flatMap { parsedInfo ->
            parsedInfo.specification.localizationMatchers.mapNotNull { app ->
                var matcher = parsedInfo.localizationMatchers[app.service]
                // A new instance is tried only when none is cached and the declaration has both a
                // non-blank name bundle id and a non-blank service name.
                if (matcher == null && app.nameBundleId.isNotBlank() && app.service.isNotBlank()) {
                    when (services[app.service]) {
                        // 未定义，默认使用且进行记录
                        null -> {
                            // An unseen service is appended as enabled, so it ranks after every
                            // service already in the settings.
                            AppInfo.runtimeProps.localizationMatchers.add(ConfigProps.ServicePriority(app.service, true))
                            matcher = initService(app.service, (parsedInfo.classLoader ?: this::class.java.classLoader)!!)
                        }

                        // 已定义使用，尝试创建
                        true -> matcher = initService(app.service, (parsedInfo.classLoader ?: this::class.java.classLoader)!!)
                        // 已定义不使用，直接丢弃
                        else -> {}
                    }
                    // 存入缓存，后续更新以此为准
                    matcher?.also {
                        // The registry is read again instead of using parsedInfo, so instances
                        // stored for this plugin's earlier declarations in the same loop survive
                        // the write.
                        val cached = infoMap[parsedInfo.specification.id] ?: parsedInfo
                        val map = cached.localizationMatchers.toMutableMap()
                        map[app.service] = it
                        infoMap[parsedInfo.specification.id] = cached.copy(localizationMatchers = map)
                    }
                }
                // 若存在实例，但未启用，则丢弃后更新缓存，后续更新以此为准
                if (matcher != null && services[matcher.getJavaClassName()] == false) {
                    // The disabled check uses the instance's Java class name as the settings key.
                    // A false flag drops the instance from both the result and the plugin's stored
                    // map.
                    matcher = null
                    val cached = infoMap[parsedInfo.specification.id] ?: parsedInfo
                    val map = cached.localizationMatchers.toMutableMap()
                    map.remove(app.service)
                    infoMap[parsedInfo.specification.id] = cached.copy(localizationMatchers = map)
                }
                matcher
            }
        }.associateBy { it.getJavaClassName() }
        // The result follows the settings list order, not plugin order. Each enabled entry whose
        // service equals a collected class name yields that instance, and when two plugins share a
        // class name the later one wins. Example: settings [A on, B off, C on] with instances for
        // B and C returns [C].
        return AppInfo.runtimeProps.localizationMatchers.mapNotNull {
            if (it.enabled) matchers[it.service] else null
        }
    }

    /**
     * 获取翻译转换工具列表
     * 优先级
     * 1、默认设置的优先级
     * 2、插件启动顺序
     * 3、插件描述文件中的定义的优先级
     **/
    fun getTranslators(): List<Translator> {
        // Mirrors getLocalizationMatchers step by step, using compatibleTranslators, each plugin's
        // translators map and the translator settings list.
        val services = AppInfo.runtimeProps.translators
            .associate { it.service to it.enabled }
        val translators = listPluginInfo(true).flatMap { parsedInfo ->
            parsedInfo.specification.compatibleTranslators.mapNotNull { app ->
                var translator = parsedInfo.translators[app.service]
                if (translator == null && app.nameBundleId.isNotBlank() && app.service.isNotBlank()) {
                    when (services[app.service]) {
                        // 未定义，默认使用且进行记录
                        null -> {
                            AppInfo.runtimeProps.translators.add(ConfigProps.TranslatorPriority(app.service, true))
                            translator = initService(app.service, (parsedInfo.classLoader ?: this::class.java.classLoader)!!)
                        }

                        // 已定义使用，尝试创建
                        true -> translator = initService(app.service, (parsedInfo.classLoader ?: this::class.java.classLoader)!!)
                        // 已定义不使用，直接丢弃
                        else -> {}
                    }
                    // 存入缓存，后续更新以此为准
                    translator?.also {
                        val cached = infoMap[parsedInfo.specification.id] ?: parsedInfo
                        val map = cached.translators.toMutableMap()
                        map[app.service] = it
                        infoMap[parsedInfo.specification.id] = cached.copy(translators = map)
                    }
                }
                // 若存在实例，但未启用，则丢弃后更新缓存，后续更新以此为准
                if (translator != null && services[translator.getJavaClassName()] == false) {
                    translator = null
                    val cached = infoMap[parsedInfo.specification.id] ?: parsedInfo
                    val map = cached.translators.toMutableMap()
                    map.remove(app.service)
                    infoMap[parsedInfo.specification.id] = cached.copy(translators = map)
                }
                translator
            }
        }.associateBy { it.getJavaClassName() }
        return AppInfo.runtimeProps.translators.mapNotNull {
            if (it.enabled) translators[it.service] else null
        }
    }

    /**
     * 根据启动文件定义的顺序获取第一个可用的翻译器
     **/
    fun getFirstAvailableTranslator(sourceLanguage: LanguageType?, targetLanguage: LanguageType?): SimpleTranslator? {
        if (sourceLanguage == null || targetLanguage == null) {
            return null
        }
        if (sourceLanguage == targetLanguage) {
            // Equal languages return SimpleSameTranslator without consulting any plugin, so this
            // works even when no translator is loaded.
            return SimpleSameTranslator(sourceLanguage, targetLanguage)
        }
        getTranslators().forEach {
            val languages = it.supportLanguages
            // The first translator in settings order that supports both languages wins. Example:
            // settings [X, Y] where only Y lists both languages gives a SimpleTranslator wrapping
            // Y.
            if (languages.contains(sourceLanguage) && languages.contains(targetLanguage)) {
                return SimpleTranslator(sourceLanguage, targetLanguage, it)
            }
        }
        return null
    }

    // 尝试创建服务
    @Suppress("UNCHECKED_CAST")
    private fun <T> initService(className: String, classLoader: ClassLoader): T? {
        return try {
            initClass(className, classLoader)
        } catch (e: Exception) {
            // Any Exception during loading becomes null, so the failed service is simply left out
            // of the lists. Its stack trace is printed only in development mode.
            if (DevProps.isDev()) {
                e.printStackTrace()
            }
            null
        }
    }

}
