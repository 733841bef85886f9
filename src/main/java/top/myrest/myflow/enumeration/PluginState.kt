/*
 * Names whether a plugin is running or stopped; isRunning tests for running.
 */
package top.myrest.myflow.enumeration

enum class PluginState {
    RUNNING,
    STOPPED,
    ;

    fun isRunning() = this == RUNNING
}
