/*
 * Pet description holding a string-keyed frame map and accessory offsets defaulting to zero.
 */
package com.melrorio.xime.pet

data class PetCharacter(
    val id: String,
    val name: String,
    val frames: Map<String, String>,
    val accessoryX: Float = 0f,
    val accessoryY: Float = 0f,
)
