/*
 * Checks YAML decoding of the colour scheme setting with kaml, and the string parsing of two
 * layout enums.
 */
package com.melrorio.xime.settings

import com.charleskorn.kaml.Yaml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigParsingTest {
    @Test
    fun colorSchemeIsReadFromAScalarOrALightDarkMap() {
        // A plain scalar sets only the light scheme; a map sets whichever of light and dark it
        // names, and a missing key keeps its default.
        assertEquals(ColorSchemeModeConfig(light = "aqua"), Yaml.default.decodeFromString(ColorSchemeModeConfigSerializer, "aqua"))
        assertEquals(
            ColorSchemeModeConfig(light = "aqua", dark = "night"),
            Yaml.default.decodeFromString(ColorSchemeModeConfigSerializer, "light: aqua\ndark: night"),
        )
        assertEquals(ColorSchemeModeConfig(dark = "night"), Yaml.default.decodeFromString(ColorSchemeModeConfigSerializer, "dark: night"))
    }

    @Test
    fun rowAlignIgnoresCaseAndSpacesButButtonLayoutFallsBackToStandard() {
        // RowAlign trims spaces and ignores case, and an unknown value gives null.
        assertEquals(RowAlign.STRETCH, RowAlign.fromValue(" Stretch "))
        assertNull(RowAlign.fromValue("center"))
        // ButtonLayout matches only the exact lowercase text; "Compact" falls back to STANDARD
        // instead of giving null.
        assertEquals(ButtonLayout.COMPACT, ButtonLayout.fromValue("compact"))
        assertEquals(ButtonLayout.STANDARD, ButtonLayout.fromValue("Compact"))
    }
}
