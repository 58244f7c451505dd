/*
 * Describes one settings UI element; only type must be given, and every other field defaults to
 * null, empty or false.
 */
package com.melrorio.xime.plugin.core.config

data class UiNode(
    val type: UiNodeType,
    val key: String? = null,
    val label: String? = null,
    val value: String? = null,
    val defaultValue: String? = null,
    val options: List<String> = emptyList(),
    val placeholder: String? = null,
    val helpText: String? = null,
    val unit: String? = null,
    val style: String? = null,
    val section: String? = null,
    val required: Boolean = false,
)
