package com.melrorio.xime.pet

/** A deco image plus where it sits inside the frame. */
data class PetDecoration(val id: String, val name: String, val file: String, val x: Float, val y: Float)
