/*
 * Supplies the hint text for an empty action field. A shared per-pin counter is passed to the
 * updater so it can rotate hints each time one is fetched.
 */
package top.myrest.myflow.action

import java.util.concurrent.ConcurrentHashMap
import top.myrest.myflow.AppInfo
import top.myrest.myflow.component.ActionKeywordPin

/**
 * 操作文本为空时显示的提示, 由配置的 actionPlaceholderUpdater 给出
 */
interface ActionPlaceholderUpdater {
    /**
     * @param count 自上次恢复以来此 pin 取提示的次数
     */
    fun getPlaceholder(pin: ActionKeywordPin, count: Int): String

    companion object {
        /**
         * Keyed by pinId. merge starts a key at 1 and adds 1 after that, so the count passed on is
         * 0 on the first fetch and 1 on the second.
         */
        private val counts = ConcurrentHashMap<String, Int>()

        /** 取提示并计数 */
        fun nextPlaceholder(updater: ActionPlaceholderUpdater, pin: ActionKeywordPin): String =
            updater.getPlaceholder(pin, counts.merge(pin.pinId, 1, Int::plus)!! - 1)

        fun restoreCounts() = counts.clear()
    }
}

/**
 * 聚焦模式下为会话的 label, 否则依次提示已注册的关键词
 */
class ActionPlaceholderDefaultUpdater : ActionPlaceholderUpdater {
    override fun getPlaceholder(pin: ActionKeywordPin, count: Int): String {
        Actions.getFocusedData(pin.pinId)?.let { return it.session.label }
        val keywords = Actions.getKeywords().filter { it != "*" }.sorted()
        // The count picks keywords round-robin. With three keywords, counts 0, 1, 2, 3 show the
        // first, second, third, then the first again.
        val keyword = if (keywords.isEmpty()) "" else keywords[count % keywords.size]
        return AppInfo.currLanguageBundle.shared.placeholder.replace("{keyword}", keyword)
    }
}
