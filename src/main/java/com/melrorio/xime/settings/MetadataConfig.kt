package com.melrorio.xime.settings

import kotlinx.serialization.Serializable

/** The config's metadata section (author, version …); the keyboard reads nothing from it. */
@Serializable
class MetadataConfig
