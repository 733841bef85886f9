/*
 * Lists the kinds of argument an action accepts, with flags for file, URL and image.
 */
package top.myrest.myflow.enumeration

enum class ActionArgType {
    STRING,
    NUMBER,
    FILE,
    URL,
    IMAGE,
    ;

    val isFile get() = this == FILE

    val isUrl get() = this == URL

    val isImage get() = this == IMAGE
}
