/*
 * Names the four corners, from top-left through bottom-right.
 */
package top.myrest.myflow.enumeration

enum class CornerType {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT,
}
