package com.melrorio.xime.rime

/** What one key or selection did in Rime: whether Rime took it, and the text it committed (empty for none). */
data class RimeProcessResult(val handled: Boolean, val committedText: String = "")
