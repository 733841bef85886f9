/*
 * Event asking for a file chooser dialog on behalf of a pin.
 */
package top.myrest.myflow.event

import top.myrest.myflow.component.ActionKeywordPin

class ShouldOpenFileChooserDialogEvent(val pin: ActionKeywordPin) : AppEvent
