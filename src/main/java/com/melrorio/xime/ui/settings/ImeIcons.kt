/*
 * Gathers the Material icons the settings screens use under short names.
 */
package com.melrorio.xime.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share

/** The settings screens' toolbar and menu icons. */
object ImeIcons {
    /**
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    val Back = Icons.AutoMirrored.Filled.ArrowBack
    val More = Icons.Filled.MoreVert
    val Share = Icons.Filled.Share
    val Download = Icons.Filled.Download
    val Delete = Icons.Filled.Delete
}
