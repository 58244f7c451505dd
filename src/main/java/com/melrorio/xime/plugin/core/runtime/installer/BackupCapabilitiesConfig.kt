/*
 * Serializable config holding a list of protocol strings.
 */
package com.melrorio.xime.plugin.core.runtime.installer

import kotlinx.serialization.Serializable

/**
 * An absent protocols field decodes to an empty list through the default.
 */
@Serializable
data class BackupCapabilitiesConfig(
    val protocols: List<String> = emptyList()
)
