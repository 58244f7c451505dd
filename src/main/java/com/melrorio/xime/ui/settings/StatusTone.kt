package com.melrorio.xime.ui.settings

/**
 * Private to this file, so no other file can refer to these states.
 */
private enum class StatusTone { Ok, Fail, Busy, Never }
