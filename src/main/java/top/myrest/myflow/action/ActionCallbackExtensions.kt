/*
 * Keeps a process-wide registry of action result callback extensions and maps each extension's
 * Java class name to the plugin id it was registered with. Registration skips any extension whose
 * class name is listed in the runtime disabled list. Extended callbacks are gathered by asking
 * each registered extension, under its plugin's loader, whether it supports the given source and
 * final results.
 */
package top.myrest.myflow.action

import cn.hutool.core.collection.ConcurrentHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import org.slf4j.LoggerFactory
import top.myrest.myflow.AppInfo
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.util.getJavaClassName

object ActionCallbackExtensions {
    private val log = LoggerFactory.getLogger(ActionResultCallback::class.java)
    private val extensions = ConcurrentHashSet<ActionResultCallbackExtension>()
    internal val pluginIds = ConcurrentHashMap<String, String>()

    fun register(pluginId: String, extension: ActionResultCallbackExtension) {
        val extensionName = extension.getJavaClassName()
        if (extensionName in AppInfo.runtimeProps.disabledCallbackExtensions) {
            log.info("callback extension disabled: {}", extensionName)
            return
        }

        extensions.add(extension)
        // Keyed by class name, so a second extension of the same class overwrites this entry, and
        // removing either one clears it.
        pluginIds[extensionName] = pluginId
        log.info("register extension: {}", extensionName)
    }

    fun remove(extension: ActionResultCallbackExtension) {
        extensions.remove(extension)
        pluginIds.remove(extension.getJavaClassName())
        log.info("remove extension: {}", extension.getJavaClassName())
    }

    fun getExtensions() = extensions.toList()

    fun getExtendedCallbacks(
        sourceResult: Any?,
        finalResult: Any?,
        excludes: Set<String> = emptySet()
    ): List<ActionResultCallback> =
        if (sourceResult == null || finalResult == null) emptyList()
        else extensions.stream().flatMap {
            // Excludes are matched against the class name, so the extension is skipped before its
            // plugin or isSupport is consulted.
            if (it.getJavaClassName() in excludes) Stream.empty<ActionResultCallback>()
            else with(Plugins) { Plugins.getInfo(pluginIds[it.getJavaClassName()] ?: "").runWithLoader {
                // This runs inside the plugin's loader, and when that block yields null the
                // extension adds no callbacks.
                if (it.isSupport(sourceResult, finalResult)) {
                    it.getExtendedCallbacks(sourceResult, finalResult).stream()
                } else Stream.empty()
            } } ?: Stream.empty()
        }.toList()
}
