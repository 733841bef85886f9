/*
 * Gives a Translator a fixed source and target language. The base class returns the input
 * unchanged when it has no translator or the translator returns null. The subclass always returns
 * the input.
 */
package top.myrest.myflow.plugin

import top.myrest.myflow.enumeration.LanguageType
import top.myrest.myflow.language.Translator

/**
 * 固定了源语言和目标语言的翻译器
 */
open class SimpleTranslator(
    val sourceLanguage: LanguageType,
    val targetLanguage: LanguageType,
    private val translator: Translator?,
) {
    /**
     * A null translator and a null translation both fall back to the original text.
     */
    open fun translate(text: String): String = translator?.translate(text, sourceLanguage, targetLanguage) ?: text
}

/**
 * 源语言与目标语言相同，原样返回
 */
class SimpleSameTranslator(sourceLanguage: LanguageType, targetLanguage: LanguageType) :
    SimpleTranslator(sourceLanguage, targetLanguage, null) {
    override fun translate(text: String): String = text
}
