package com.melrorio.xime.ui.settings

/** The state a backup page section shows beside its last run. */
internal enum class StatusTone { Ok, Fail, Busy, Never }
