/*
 * Checks that each string resource with an entry in UiTextFallback holds exactly that text. tr
 * formats from the fallback while appResources is null and reads the resources once appResources
 * is set.
 */
package com.melrorio.xime.i18n

import androidx.test.core.app.ApplicationProvider
import com.melrorio.xime.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringResourcesTest {
    @Test
    fun resourcesHoldTheFallbackTextsAndTrFormatsThem() {
        val res = ApplicationProvider.getApplicationContext<android.app.Application>().resources
        // Collects every R.string id by reading the static fields of the generated class.
        val ids = R.string::class.java.fields.map { it.getInt(null) }
        val withFallback = ids.filter { UiTextFallback.get(it) != null }
        // An exact count, so adding or dropping a fallback entry changes this number.
        assertEquals(1035, withFallback.size)
        withFallback.forEach { assertEquals(UiTextFallback.get(it), res.getString(it)) }

        appResources = null
        assertEquals("导入失败：x", tr(R.string.s_daorushibai_2, "x"))
        // With no resources and no fallback entry, tr gives an empty string.
        assertEquals("", tr(R.string.s_jiazhiz))
        appResources = res
        try {
            assertTrue(tr(R.string.s_jiazhiz).isNotEmpty())
        } finally {
            // Reset in finally so later tests start with no resources even if the assertion fails.
            appResources = null
        }
    }
}
