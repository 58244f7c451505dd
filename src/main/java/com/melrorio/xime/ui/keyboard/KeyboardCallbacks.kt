package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.keyboard.ToolbarButtonItem

/** What the keyboard's pages call back into the service for, besides plain key presses. */
class KeyboardCallbacks(
    val onT9ForceSendToRime: (() -> Unit)? = null,
    /** Puts text into the field as it is, past Rime. */
    val onCommitText: ((String) -> Unit)? = null,
    /** A tap on a plugin's toolbar button. */
    val onToolbarPlugin: ((ToolbarButtonItem.Plugin) -> Unit)? = null,
)
