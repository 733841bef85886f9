/*
 * Loads language text for the runtime language and translates language bundles in place.
 * findAvailableLanguage tries candidate languages in order against a directory, the classpath and
 * the app's language folder, then scans the directory. translate reads a bundle's languageType
 * and, when it differs from the runtime language, gets a translator from Plugins and recursively
 * rewrites String values.
 */
package top.myrest.myflow.language

import cn.hutool.core.io.FileUtil
import cn.hutool.core.io.resource.ResourceUtil
import cn.hutool.core.util.ClassUtil
import cn.hutool.core.util.ReflectUtil
import org.slf4j.Logger
import top.myrest.myflow.AppInfo
import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.plugin.Plugins
import top.myrest.myflow.plugin.SimpleTranslator
import java.io.File
import java.lang.reflect.Modifier

/**
 * Returns the first language found with its UTF-8 text, or a pair of nulls.
 */
fun findAvailableLanguage(parent: String, prefix: String, extName: String, pluginId: String): Pair<LanguageType?, String?> {
    // Candidates come from the available-languages map keyed by the runtime language; a missing
    // entry gives no candidates, so only the directory scan runs.
    for (languageType in LanguageType.getAvailableLanguages()[AppInfo.runtimeProps.language] ?: emptyList()) {
        // For example, parent "lang", prefix "msg_", extName "json" and a type named EN_US give
        // lang/msg_en_us.json, with the platform separator.
        val langPath = parent + File.separator + prefix + languageType.name.lowercase() + "." + extName
        var langFile = File(langPath)
        if (langFile.exists()) {
            return languageType to FileUtil.readUtf8String(langFile)
        }
        // Relative paths are also tried as classpath resources; a read failure is swallowed and
        // the search goes on.
        if (!FileUtil.isAbsolutePath(langPath)) {
            try {
                return languageType to ResourceUtil.readUtf8Str(langPath)
            } catch (_: Exception) {
            }
        }
        // Shadows the parameter: a blank id adds nothing, otherwise ".id" goes before the
        // extension.
        val pluginId = if (pluginId.isBlank()) "" else ".$pluginId"
        langFile = FileUtil.file(AppInfo.appDir, "language/$prefix${languageType.name.lowercase()}${pluginId}.${extName}")
        if (langFile.exists()) {
            return languageType to FileUtil.readUtf8String(langFile)
        }
    }

    // Runs only if no candidate matched. A file matches when its name after the prefix equals a
    // LanguageType constant, ignoring case; other names throw and are skipped. A missing directory
    // gives null and skips the scan.
    File(parent).listFiles()?.apply {
        forEach {
            if (it.name.endsWith(".${extName}")) {
                val name = FileUtil.mainName(it)
                try {
                    return LanguageType.valueOf(name.substring(prefix.length).uppercase()) to FileUtil.readUtf8String(it)
                } catch (_: Exception) {
                }
            }
        }
    }
    return null to null
}

/**
 * 翻译
 */
fun translate(languageBundle: Any?) {
    // Bundles may be maps, read by key, or objects, whose languageType field is read by
    // reflection.
    if (languageBundle == null) {
        return
    }
    val languageType: Any? = if (languageBundle is MutableMap<*, *>) {
        languageBundle["languageType"]
    } else {
        ReflectUtil.getFieldValue(languageBundle, "languageType")
    }
    // Translation runs only for a different declared language and an available translator;
    // otherwise the bundle stays unchanged.
    if (languageType != null && languageType is LanguageType && languageType != AppInfo.runtimeProps.language) {
        Plugins.getFirstAvailableTranslator(languageType, AppInfo.runtimeProps.language)?.apply {
            translate(this@apply, languageBundle)
        }
    }
}

/**
 * Mutates source in place: strings are replaced by their translations and other traversable values
 * are recursed into.
 */
private fun translate(translator: SimpleTranslator, source: Any?) {
    if (source == null) return
    if (source is MutableMap<*, *>) {
        @Suppress("UNCHECKED_CAST") val sourceMap = source as MutableMap<Any?, Any?>
        // Only the values of existing keys are replaced; the keys stay as they are.
        sourceMap.forEach { k, v ->
            if (v is String) {
                sourceMap[k] = translator.translate(v)
            } else if (canTraverse(v)) {
                translate(translator, v)
            }
        }
    } else {
        for (field in ReflectUtil.getFields(source.javaClass)) {
            val modifiers = field.modifiers
            // Static and final fields are skipped, so the backing fields of Kotlin val properties
            // are not translated.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue
            }
            val fieldSource = ReflectUtil.getFieldValue(source, field)
            if (fieldSource is String) {
                ReflectUtil.setFieldValue(source, field, translator.translate(fieldSource))
            } else if (canTraverse(fieldSource)) {
                translate(translator, fieldSource)
            }
        }
    }
}

/**
 * Strings are handled before this check. Nulls, primitives and their wrappers, annotations, enums,
 * arrays and loggers are never descended into.
 */
private fun canTraverse(value: Any?): Boolean {
    return value != null && !value.javaClass.isPrimitive && !ClassUtil.isPrimitiveWrapper(value.javaClass)
            && !value.javaClass.isAnnotation && !value.javaClass.isEnum && !value.javaClass.isArray && value !is Logger
}
