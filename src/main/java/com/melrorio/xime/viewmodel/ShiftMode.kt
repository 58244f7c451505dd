package com.melrorio.xime.viewmodel

/** The letter keys' case: lower, upper for the next letter only, or upper until turned off. */
enum class ShiftMode { OFF, SINGLE, CAPS }
