/*
 * Declares the translator contract that plugins implement: the languages it handles and one
 * synchronous translate call that returns the translated text.
 */
package top.myrest.myflow.language

import top.myrest.myflow.enumeration.LanguageType

/**
 * 翻译器，由插件提供 (插件描述文件的 translators)
 */
interface Translator {
    /** 支持互译的语言 */
    val supportLanguages: List<LanguageType>

    fun translate(text: String, source: LanguageType, target: LanguageType): String
}
