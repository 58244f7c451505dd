/*
 * Checks that HandwritingCaptureViewModel keeps added samples across instances and exports them as
 * a zip shared through the app's FileProvider. It reads the view model's events flow with first()
 * after each export, inside runBlocking. It then opens the zip from the cache folder to check the
 * saved JSON.
 */
package com.melrorio.xime.ui.settings

import com.melrorio.xime.handwriting.capture.HandwritingSample
import com.melrorio.xime.handwriting.capture.StrokePointMs
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HandwritingCaptureViewModelTest {
    @Test
    fun samplesAreKeptAndSharedAsAZip() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val vm = HandwritingCaptureViewModel(app)
        vm.exportShare()
        // Exporting with no samples emits an Error event.
        assertTrue(vm.events.first() is CaptureEvent.Error)

        // One stroke of two points, 40 ms apart, with target and recognised text both 十.
        val sample = HandwritingSample("十", 300f, 300f, listOf(listOf(StrokePointMs(1f, 2f, 0L), StrokePointMs(5f, 2f, 40L))), "十", 0.9f)
        vm.addSample(sample)
        vm.addSample(sample.copy(target = "口"))
        // Removing every sample with target 口 drops the copy and leaves only the first sample.
        vm.removeAllSamples("口")
        vm.exportShare()
        val share = vm.events.first() as CaptureEvent.Share
        // Runs pending main-looper work before a second view model reads the kept samples back.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(sample), HandwritingCaptureViewModel(app).samples.value)
        assertEquals("com.melrorio.xime.fileprovider", share.uri.authority)
        // The zip in handwriting_capture is found by the shared URI's last path segment.
        val zip = File(app.cacheDir, "handwriting_capture").listFiles()!!.single { it.name == share.uri.lastPathSegment }
        // Only the first zip entry is read and decoded as the JSON.
        val json = ZipInputStream(zip.inputStream()).use { it.nextEntry; it.readBytes().decodeToString() }
        assertTrue(json.contains("\"target\":\"十\""))
    }
}
