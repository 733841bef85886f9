/*
 * Result of a localization match: whether it matched, the matched titles and a score.
 */
package top.myrest.myflow.language

import top.myrest.myflow.action.ActionResultTitle

data class LocalizationMatchResult(
    val matched: Boolean,

    /**
     * 匹配成功的字符
     */
    val titles: List<ActionResultTitle>,

    /**
     * 匹配得分
     */
    val score: Int
)
