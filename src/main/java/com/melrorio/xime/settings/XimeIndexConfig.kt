package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/** The config's xime_index section; the keyboard reads nothing from it. */
@Serializable
class XimeIndexConfig
