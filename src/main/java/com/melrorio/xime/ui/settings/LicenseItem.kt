/*
 * Holds a name, a license and a URL for one entry.
 */
package com.melrorio.xime.ui.settings

data class LicenseItem(val name: String, val license: String, val url: String)
