package com.melrorio.xime.ui.keyboard

import com.melrorio.xime.keyboard.HANDWRITING_SCHEMA_ID

/** The handwriting "schema" is the app's own page, not a Rime schema. */
fun isHandwritingSchema(schemaId: String): Boolean = schemaId == HANDWRITING_SCHEMA_ID
