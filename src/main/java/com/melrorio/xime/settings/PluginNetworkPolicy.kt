/*
 * Serializable host list plus a custom-host flag, defaulting to no hosts and false.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class PluginNetworkPolicy(
    val hosts: List<String> = emptyList(),
    val allowCustomHosts: Boolean = false,
)
