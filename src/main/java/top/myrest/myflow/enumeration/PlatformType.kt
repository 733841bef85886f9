/*
 * Names the three desktop platforms, with one check for each.
 */
package top.myrest.myflow.enumeration

enum class PlatformType {
    WINDOWS,
    MACOS,
    LINUX,
    ;

    fun isWin() = this == WINDOWS

    fun isMac() = this == MACOS

    fun isLinux() = this == LINUX
}
