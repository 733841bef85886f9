/*
 * Event carrying an unpinned keyword pin; removeStateCache clears cached compose state only for
 * that pin's id.
 */
package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin
import top.myrest.myflow.component.Composes

class ActionKeywordUnpinEvent(val unpin: ActionKeywordPin) : AppEvent {

    fun removeStateCache(pinId: String) {
        if (pinId == unpin.pinId) {
            Composes.removeStateCache(unpin.pinId)
        }
    }

}
