/*
 * Converts a row alignment setting between its lowercase config string and the enum, using a
 * custom serializer so stored values are that string rather than the constant name.
 */
package com.melrorio.xime.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = RowAlign.Serializer::class)
enum class RowAlign(val value: String) {
    UNIFORM("uniform"),
    STRETCH("stretch");

    companion object {
        fun fromValue(value: String): RowAlign? {
            // The input is trimmed and matched case-insensitively, so " Stretch " gives STRETCH;
            // no match returns null.
            return entries.firstOrNull { it.value.equals(value.trim(), ignoreCase = true) }
        }
    }

    /** Reads a config's align through [fromValue]; an unknown value lays the row out uniformly. */
    object Serializer : KSerializer<RowAlign> {
        override val descriptor = PrimitiveSerialDescriptor("RowAlign", PrimitiveKind.STRING)
        override fun deserialize(decoder: Decoder) = fromValue(decoder.decodeString()) ?: UNIFORM
        /**
         * Writes the lowercase value, so STRETCH round-trips as "stretch".
         */
        override fun serialize(encoder: Encoder, value: RowAlign) = encoder.encodeString(value.value)
    }
}
