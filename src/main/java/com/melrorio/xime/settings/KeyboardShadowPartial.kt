/*
 * Serializable copy of KeyboardShadowConfig's fields; each is nullable, defaulting to null.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

@Serializable
data class KeyboardShadowPartial(
    val enabled: Boolean? = null,
    val elevation: Int? = null,
    val shapeRadius: Int? = null,
)
