/*
 * Three menu placement constants, TOP, BOTTOM and HORIZONTAL, with no behavior of their own.
 */
package ui.attachments

enum class MenuPlacement {
    TOP,
    BOTTOM,
    HORIZONTAL
}
