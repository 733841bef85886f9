/*
 * Event carrying the new clipboard content after a change.
 */
package top.myrest.myflow.event

import top.myrest.myflow.clipboard.ClipboardContent

class ClipboardChangedEvent(val content: ClipboardContent) : AppEvent
