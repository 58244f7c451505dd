package com.melrorio.xime.ui.keyboard

/** What the keyboard's pages call back into the service for, besides plain key presses. */
class KeyboardCallbacks(
    val onT9ForceSendToRime: (() -> Unit)? = null,
)
