/*
 * Names the three mouse buttons: left, middle and right.
 */
package top.myrest.myflow.enumeration

enum class MouseButton {
    LEFT,
    MIDDLE,
    RIGHT,
}
