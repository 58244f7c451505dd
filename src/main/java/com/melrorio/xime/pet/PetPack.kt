package com.melrorio.xime.pet

import java.io.File

/** 宠物资源包 */
data class PetPack(
    val root: File,
    val characters: List<PetCharacter>,
    val accessories: List<PetDecoration>,
    val emotes: List<PetDecoration>,
)
