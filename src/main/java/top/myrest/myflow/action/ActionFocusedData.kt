/*
 * Bundles the plugin id, keyword, handler name and session of a focused action.
 */
package top.myrest.myflow.action

data class ActionFocusedData(
    val pluginId: String,
    val keyword: String,
    val handlerName: String,
    val session: ActionFocusedSession
)
