/*
 * Event carrying a keyword pin whose keyword has changed.
 */
package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

class ActionPinKeywordChangedEvent(val pin: ActionKeywordPin) : AppEvent
