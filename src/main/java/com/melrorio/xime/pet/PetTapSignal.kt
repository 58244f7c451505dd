package com.melrorio.xime.pet

/** Typing fires [listener] (the keyboard's key presses); the shown PetOverlay sets it. */
object PetTapSignal {
    @Volatile var listener: (() -> Unit)? = null
}
