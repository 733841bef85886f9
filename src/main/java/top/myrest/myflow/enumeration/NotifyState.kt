/*
 * Outcome passed to ActionWindowState.showNotify: success or failure.
 */
package top.myrest.myflow.enumeration

enum class NotifyState {
    SUCCESS,
    FAILURE,
}
