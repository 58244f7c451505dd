/*
 * Runs WirelessImportHelper on the loopback address and drives its HTTP endpoints with OkHttp: the
 * index page, static assets, the file listing, download, multipart upload and JSON delete. Paths
 * that step out with ".." are expected to get 404.
 */
package com.melrorio.xime.settings

import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WirelessImportServerTest {
    @Test
    fun thePageListsUploadsAndDeletesTheAppsFiles() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val old = File(SchemaManager.getRimeDir(app), "old.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val helper = WirelessImportHelper(app)
        // `start(0)` returns the port it bound. Port 0 lets the system choose a free one.
        val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${helper.start(0)}"
        val http = OkHttpClient()
        // Sends a GET, or a POST when a body is given, and returns the status code with the body
        // text. `use` closes the response.
        fun call(path: String, post: RequestBody? = null) =
            http.newCall(Request.Builder().url(base + path).apply { post?.let { post(it) } }.build()).execute()
                .use { it.code to it.body!!.string() }
        try {
            assertTrue(call("/").second.contains("/assets/app.js"))
            assertEquals(200, call("/assets/app.js").first)
            // A ".." path is expected to get 404, not index.html.
            assertEquals(404, call("/assets/../www/index.html").first)
            // Listed paths are relative to the app's files, with the Rime folder appearing as
            // "rime/".
            assertTrue(call("/api/files").second.contains("\"path\":\"rime/old.txt\""))
            assertEquals(200 to "old", call("/api/file?path=rime/old.txt"))
            assertEquals(404, call("/api/file?path=../../../etc/hostname").first)

            // The upload goes in the form field "files", and a schema file lands in the Rime
            // folder.
            val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files", "new.schema.yaml", "schema: {schema_id: new}".toRequestBody())
                .build()
            assertTrue(call("/api/upload", upload).second.contains("\"success\":true"))
            assertTrue(File(SchemaManager.getRimeDir(app), "new.schema.yaml").isFile)

            val delete = """{"path":"rime/old.txt"}""".toRequestBody("application/json".toMediaType())
            assertEquals(200 to """{"success":true}""", call("/api/delete", delete))
            assertFalse(old.exists())
            // The file is already deleted, so the same request now gets 404.
            assertEquals(404, call("/api/delete", delete).first)
        } finally {
            // In `finally`, so the server stops even when an assertion fails.
            helper.stop()
        }
    }
}
