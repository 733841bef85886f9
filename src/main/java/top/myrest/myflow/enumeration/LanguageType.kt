/*
 * Lists the supported languages, each with a Chinese display name, a native name and sometimes a
 * Java Locale, and builds a map from each language to the languages offered with it. The map
 * starts with fixed English and Simplified Chinese entries. It then adds languages from
 * LanguageBundle, links each translator-supported language to all other translator-supported ones,
 * and finally adds both English variants to every set.
 */
package top.myrest.myflow.enumeration

import java.util.Locale
import top.myrest.myflow.language.LanguageBundle
import top.myrest.myflow.language.Translator
import top.myrest.myflow.plugin.Plugins

enum class LanguageType(
  val chineseName:String,
  val localeName:String,
  val locale:Locale?=null
){
  UK_UA("乌克兰语","українська"),
  EL_GR("希腊语","Ελληνικά"),
  TR_TR("土耳其语","Türkçe"),
  EU_ES("巴斯克语","euskalduna"),
  BG_BG("保加利亚语","български"),
  CA_ES("加泰罗尼亚语","català"),
  CS_CZ("捷克语","čeština"),
  DA_DK("丹麦语","dansk"),
  NL_NL("荷兰语","Nederlands"),
  FI_FI("芬兰语","Suomalainen"),
  FR_FR("法语","Français",Locale.FRENCH),
  HU_HU("匈牙利语","Magyar"),
  IS_IS("冰岛语","íslenskur"),
  ID_ID("印尼语","bahasa Indonesia"),
  MS_MY("马来语","Melayu"),
  PL_PL("波兰语","Polski"),
  PT_PT("葡萄牙语","Português"),
  RU_RU("俄语","Русский"),
  SK_SK("斯洛伐克语","slovenský"),
  ES_ES("西班牙语","español"),
  SV_SE("瑞典语","svenska"),
  TH_TH("泰语","แบบไทย"),
  VI_VN("越南语","Tiếng Việt"),
  DE_DE("德语","Deutsch",Locale.GERMAN),
  IT_IT("意大利语","Italiano",Locale.ITALIAN),
  EN_UK("英语（英国）","English(UK)",Locale.UK),
  EN_US("英语（美国）","English(US)",Locale.US),
  JA_JP("日语","日本語",Locale.JAPANESE),
  KO_KR("韩语","한국인",Locale.KOREAN),
  MN_MN("蒙古语","Монгол"),
  NB_NO("挪威语","norsk"),
  ZH_CN("简体中文","简体中文",Locale.SIMPLIFIED_CHINESE),
  ZH_TW("繁体中文","繁體中文",Locale.TRADITIONAL_CHINESE)
  ;

  fun isEnglish():Boolean = this==EN_US || this == EN_UK

  fun isChinese():Boolean = this==ZH_CN || this == ZH_TW

  /**
   * For example, ZH_TW becomes "zh-tw".
   */
  fun toHrefLang() = name.replace('_','-').lowercase()

  companion object{
    // Only letter case is normalised, so "zh_cn" resolves but "zh-cn" or an unknown code makes
    // valueOf throw IllegalArgumentException.
    fun of(code:String):LanguageType = valueOf(code.uppercase())

    // maps each language to the languages it can be shown in; English is always available
    fun getAvailableLanguages():Map<LanguageType,Collection<LanguageType>>{
      return mutableMapOf(
        EN_US to linkedSetOf(EN_US,EN_UK),
        EN_UK to linkedSetOf(EN_UK,EN_US),
        ZH_CN to linkedSetOf(ZH_CN),
      ).apply {
        LanguageBundle.getExternalAvailableLanguages().forEach {
          // computeIfAbsent leaves a preset set such as EN_US untouched.
          computeIfAbsent(it){
            linkedSetOf(it)
          }
        }
        // May hold duplicates when several translators support a language; the set adds below
        // ignore repeats.
        val supportTypes = Plugins.getTranslators().flatMap(Translator::supportLanguages)

        LanguageType.entries.forEach {
          if(supportTypes.contains(it)){
            computeIfAbsent(it){
              linkedSetOf(it)
            }.also { types ->
              supportTypes.forEach { p ->
                if(p!=it){
                  types.add(p)
                }
              }
            }
          }
        }

        // Runs last, so every key, including ZH_CN, ends up with both English variants.
        forEach{
          (_,v)->
          v.add(EN_US)
          v.add(EN_UK)
        }
      }
    }
  }
}
