package top.myrest.myflow.plugin

import top.myrest.myflow.action.ActionKeywordHandler
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.component.ActionKeywordToolbar
import top.myrest.myflow.data.DataEncryptor
import top.myrest.myflow.enumeration.PluginState
import top.myrest.myflow.language.LocalizationMatcher
import top.myrest.myflow.language.Translator

/**
 * 已解析的插件信息。
 */
data class ParsedPluginInfo(
    val path: String,
    val specification: PluginSpecification,
    val state: PluginState,
    val cycleListener: PluginCycleListener? = null,
    val languageBundle: Any? = null,
    val classLoader: ClassLoader? = null,
    val actionHandlerMap: Map<String, ActionKeywordHandler> = emptyMap(),
    val callbackExtensionMap: Map<String, ActionResultCallbackExtension> = emptyMap(),
    val toolbarMap: Map<String, ActionKeywordToolbar> = emptyMap(),
    val dataEncryptors: Map<String, DataEncryptor> = emptyMap(),
    val translators: Map<String, Translator> = emptyMap(),
    val localizationMatchers: Map<String, LocalizationMatcher> = emptyMap()
)
