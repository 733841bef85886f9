/*
 * Reads a plugin's YAML specification and turns it into running handlers, callback extensions and
 * a language bundle. Built-in plugins come from the class path, with an empty path and no class
 * loader of their own. External plugins come from each configured directory, with a URLClassLoader
 * over that directory's jars. Both paths go through loadPlugin. It validates the spec, skips
 * disabled ids, creates the classes inside runForPlugin, stores a RUNNING ParsedPluginInfo and
 * only after that registers keywords and extensions. loadKeywordProps and loadActionHandler search
 * the stored info of running plugins by handler class name.
 */
package top.myrest.myflow.plugin

import cn.hutool.core.io.resource.ResourceUtil
import java.io.File
import java.net.URLClassLoader
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionCallbackExtensions
import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.action.Actions
import top.myrest.myflow.action.PluginActionKeywordHandler
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.findAvailableLanguage
import top.myrest.myflow.language.translate
import top.myrest.myflow.plugin.Plugins.runForPlugin
import top.myrest.myflow.util.Jackson
import com.fasterxml.jackson.module.kotlin.readValue
import top.myrest.myflow.util.initClass

/**
 * The logger is named after Plugins, so every message from these top-level functions appears under
 * that class.
 */
private val log = LoggerFactory.getLogger(Plugins::class.java)

/**
 * 在运行中的插件里按 handler 类名查找动作的描述
 */
internal fun loadKeywordProps(handlerName: String): PluginSpecification.ActionKeywordProps? =
    Plugins.listPluginInfo(true).firstNotNullOfOrNull { info -> info.specification.actions.firstOrNull { it.handler == handlerName } }

/**
 * 在运行中的插件里按 handler 类名查找已创建的 handler
 */
internal fun loadActionHandler(handlerName: String): PluginActionKeywordHandler? =
    Plugins.listPluginInfo(true).firstNotNullOfOrNull { info ->
        info.actionHandlerMap[handlerName]?.let { PluginActionKeywordHandler(info.specification.id, it) }
    }

/**
 * 内置插件：类路径上的插件描述文件，使用应用自身的类加载器
 */
fun loadBuiltinPlugin() {
    // ResourceUtil reads the specification resource from the class path as UTF-8, and the YAML
    // mapper turns it into a PluginSpecification.
    val spec = Jackson.yamlMapper.readValue(ResourceUtil.readUtf8Str(Plugins.PLUGIN_SPEC_NAME), PluginSpecification::class.java)
    // The empty path and null loader are what mark the plugin as built in. loadPlugin falls back
    // to the Plugins class loader for creating classes, but it stores the null in
    // ParsedPluginInfo.
    loadPlugin("", spec, null)
}

/**
 * 配置 externalPluginPaths 中的每个目录：插件描述文件和插件的 jar
 */
fun loadExternalPlugins() {
    // Each directory is handled on its own, so a bad spec or a failing class stops only that
    // plugin and the loop moves on to the next path.
    AppInfo.runtimeProps.externalPluginPaths.forEach { path ->
        try {
            val specFile = File(path, Plugins.PLUGIN_SPEC_NAME)
            val spec = Jackson.yamlMapper.readValue(specFile.readText(), PluginSpecification::class.java)
            // Only .jar files directly inside the directory are used, not those in subdirectories.
            // listFiles gives null when the path cannot be listed, and orEmpty turns that into no
            // jars.
            val jars = File(path).listFiles { f -> f.name.endsWith(".jar") }.orEmpty().map { it.toURI().toURL() }
            // The app's class loader is the parent, so plugin classes can see the application's
            // own types such as ActionKeywordHandler.
            loadPlugin(path, spec, URLClassLoader(jars.toTypedArray(), Plugins::class.java.classLoader))
        } catch (e: Exception) {
            log.error("can not load plugin: {}", path, e)
        }
    }
}

/**
 * Registration happens only after every handler and extension has been created, so a failing
 * constructor leaves nothing half registered.
 */
private fun loadPlugin(path: String, spec: PluginSpecification, classLoader: ClassLoader?) {
    // When the check fails, the plugin is logged and dropped before any of its classes are loaded.
    val (valid, error) = spec.isValid(false)
    if (!valid) {
        log.error("invalid plugin specification: {}", path, error)
        return
    }
    // Disabled ids are checked before class creation, so no code of a disabled plugin runs.
    if (spec.id in AppInfo.runtimeProps.disabledPluginIds) {
        log.info("plugin disabled: {}", spec.id)
        return
    }
    val loader = classLoader ?: Plugins::class.java.classLoader
    // The handler map and the extension map are built together and come back as a Pair, which is
    // split into handlers and extensions.
    val (handlers, extensions) = classLoader.runForPlugin(spec) {
        // associate keeps the last entry for a repeated key, so two actions naming the same
        // handler class share one instance.
        spec.actions.associate { it.handler to initClass<ActionKeywordHandler>(it.handler, loader) } to
                spec.actionResultCallbackExtensions.associate { it.service to initClass<ActionResultCallbackExtension>(it.service, loader) }
    }
    // The bundle stays null when the spec names no bundle or when findAvailableLanguage returns no
    // text.
    val bundle = spec.languageBundleName?.let { name ->
        val (type, text) = findAvailableLanguage(path, name, "yml", spec.id)
        // The parsed map gets an extra languageType entry that records which language file was
        // found.
        text?.let { Jackson.yamlMapper.readValue<LinkedHashMap<String, Any?>>(it).apply { put("languageType", type) } }
    }
    // The info is stored before keywords are registered, so lookups made through loadActionHandler
    // can already find this plugin.
    Plugins.putInfo(ParsedPluginInfo(path, spec, PluginState.RUNNING, null, bundle, classLoader, handlers, extensions))
    translate(bundle)
    Plugins.reBundleLanguage(spec.id, bundle)
    spec.actions.forEach { props ->
        props.getUserKeywords().forEach { Actions.register(it, handlers.getValue(props.handler), spec.id) }
    }
    extensions.values.forEach { ActionCallbackExtensions.register(spec.id, it) }
    log.info("plugin loaded: {}", spec.id)
}
