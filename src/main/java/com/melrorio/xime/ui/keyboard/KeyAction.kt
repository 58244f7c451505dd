package com.melrorio.xime.ui.keyboard

import kotlinx.serialization.Serializable

/**
 * What a key gesture does. [type] "text" (the default) presses [value] as a key, "commit" puts it into
 * the field as it is, "switch_route" opens the overlay it names and "command" runs one of
 * [SUPPORTED_COMMAND_NAMES]. [label] is the key's caption where one is shown.
 */
@Serializable
data class KeyAction(
    val type: String = "text",
    val value: String? = null,
    val label: String? = null,
)
