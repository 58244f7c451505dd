/*
 * Lists the kinds of element a UiNode can describe in a settings schema.
 */
package com.melrorio.xime.plugin.core.config

enum class UiNodeType {
    TEXT,
    TEXTAREA,
    SECRET,
    SELECT,
    MULTI_SELECT,
    SWITCH,
    NUMBER,
    BUTTON,
    SECTION,
    METRIC,
    DIVIDER,
}
