/*
 * Offers three clipboard actions for a result that is a java.util.Date or a java.time
 * TemporalAccessor. The actions copy a formatted datetime, epoch seconds, or epoch milliseconds.
 * isSupport accepts either type, and getExtendedCallbacks returns the three callbacks. Each
 * callback branches again on the runtime type of its argument and does nothing for any other type.
 */
package top.myrest.myflow.action.extension

import cn.hutool.core.date.DatePattern
import cn.hutool.core.date.DateUtil
import cn.hutool.core.date.TemporalAccessorUtil
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Timer
import java.time.temporal.TemporalAccessor
import java.util.Date
import top.myrest.myflow.AppInfo
import top.myrest.myflow.action.ActionResultCallback
import top.myrest.myflow.action.ActionResultCallbackExtension
import top.myrest.myflow.clipboard.Clipboards

/**
 * 日期类型通用扩展动作
 *
 */
class GeneralDateCallbackExtension : ActionResultCallbackExtension {

    /**
     * Only finalResult is checked; sourceResult plays no part in the decision.
     */
    override fun isSupport(sourceResult: Any, finalResult: Any): Boolean {
        return finalResult is Date
                || finalResult is TemporalAccessor
    }

    override fun getExtendedCallbacks(
        sourceResult: Any,
        finalResult: Any
    ): List<ActionResultCallback> {
        // The epoch-second values come from integer division of milliseconds by 1000, which
        // truncates toward zero. For example, 1500 ms gives 1 and -1500 ms gives -1. The
        // epoch-millisecond action copies the value unchanged.
        return listOf(
            ActionResultCallback(
                Icons.Outlined.Schedule,
                AppInfo.currLanguageBundle.dateAction.copyDatetime,
                actionCallback = {
                    when (it) {
                        is Date -> {
                            // NORM_DATETIME_MS_FORMATTER keeps milliseconds in the text, so 1500
                            // ms after the epoch in UTC would read 1970-01-01 00:00:01.500. The
                            // output depends on the formatter's zone.
                            val datetimeStr = DateUtil.format(it, DatePattern.NORM_DATETIME_MS_FORMATTER)
                            Clipboards.setText(datetimeStr)
                        }
                        is TemporalAccessor -> {
                            // The TemporalAccessor is first turned into a Date by DateUtil.date,
                            // so both branches format through the same DateUtil.format call.
                            val datetimeStr = DateUtil.format(DateUtil.date(it), DatePattern.NORM_DATETIME_MS_FORMATTER)
                            Clipboards.setAsText(datetimeStr)
                        }
                    }
                },
            ),
            ActionResultCallback(
                Icons.Outlined.HourglassEmpty,
                AppInfo.currLanguageBundle.dateAction.copyEpochSecond,
                actionCallback = {
                    when (it) {
                        is Date -> Clipboards.setAsText(it.time / 1000)
                        is TemporalAccessor -> Clipboards.setAsText(TemporalAccessorUtil.toEpochMilli(it) / 1000)
                    }
                },
            ),
            ActionResultCallback(
                Icons.Outlined.Timer,
                AppInfo.currLanguageBundle.dateAction.copyEpochMilli,
                actionCallback = {
                    when (it) {
                        is Date -> Clipboards.setAsText(it.time)
                        is TemporalAccessor -> Clipboards.setAsText(TemporalAccessorUtil.toEpochMilli(it))
                    }
                },
            )
        )
    }
}
