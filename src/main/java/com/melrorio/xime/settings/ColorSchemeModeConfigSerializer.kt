/*
 * Lets a YAML color scheme setting be either a single string or a map with light and dark keys.
 * The node's shape picks the deserializer: a scalar goes to the private string deserializer, and
 * anything else goes to the generated data-class serializer.
 */
package com.melrorio.xime.settings

import com.charleskorn.kaml.YamlContentPolymorphicSerializer
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ColorSchemeModeConfigSerializer : YamlContentPolymorphicSerializer<ColorSchemeModeConfig>(ColorSchemeModeConfig::class) {
    override fun selectDeserializer(node: YamlNode): DeserializationStrategy<ColorSchemeModeConfig> {
        return when (node) {
            is YamlScalar -> ScalarColorSchemeDeserializer
            else -> ColorSchemeModeConfig.serializer()
        }
    }

    private object ScalarColorSchemeDeserializer : KSerializer<ColorSchemeModeConfig> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ScalarColorScheme", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): ColorSchemeModeConfig {
            val scheme = decoder.decodeString()
            // A bare string such as "ocean" yields light = "ocean" and dark = null.
            return ColorSchemeModeConfig(light = scheme)
        }

        override fun serialize(encoder: Encoder, value: ColorSchemeModeConfig) {
            // Only light is written, so dark is lost, and a null light becomes an empty string.
            encoder.encodeString(value.light ?: "")
        }
    }
}
