package com.melrorio.xime.clipboard

/** How many images the history keeps and their total size. */
data class ImageUsage(val count: Int, val fileBytes: Long)
