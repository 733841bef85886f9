/*
 * Event carrying the current action text together with its pin.
 */
package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

class ActionTextChangedEvent(
    val action: String,
    val pin: ActionKeywordPin,
) : AppEvent
