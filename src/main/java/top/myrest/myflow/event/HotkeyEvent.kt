/*
 * Event for a fired hotkey, flagging whether it happened in-app.
 */
package top.myrest.myflow.event

class HotkeyEvent(val hotkey: Hotkey, val inApp: Boolean) : AppEvent
