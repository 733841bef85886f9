/*
 * Event asking for keyword suggestions for the shown pin, based on the result it produced.
 */
package top.myrest.myflow.event

import top.myrest.myflow.action.ActionResult
import top.myrest.myflow.component.ActionKeywordPin

class ShouldSuggestKeywordEvent(
    /**
     * 当前展示的操作的pin
     */
    val pin: ActionKeywordPin,

    /**
     * 为当前pin提供了操作结果的内容
     */
    val result: ActionResult
) : AppEvent
