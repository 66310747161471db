/*
 * Drives UpdateDownloadService under Robolectric against a local HTTP server and checks the states
 * it publishes through UpdateProgress. startDownload builds and starts the service as Android
 * would, awaitDownloadEnd pumps the main looper and polls the shared state, and each test pairs
 * the two. The server serves a redirect, a full body, a body cut off halfway and 404 for anything
 * else.
 */
package com.portal.wg.lite.service

import android.content.Intent
import android.os.Looper
import com.portal.wg.lite.util.UpdateProgress
import com.portal.wg.lite.util.UpdateProgress.State
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the service as Android would, with [url] as its `download_url` extra. */
fun startDownload(url: String?): UpdateDownloadService =
    Robolectric.buildService(UpdateDownloadService::class.java,
        Intent().apply { url?.let { putExtra(UpdateDownloadService.EXTRA_DOWNLOAD_URL, it) } })
        .create().startCommand(0, 1).get()

/** Runs the main looper until the download completes or fails, handing each state seen to [onState]. */
fun awaitDownloadEnd(onState: (State) -> Unit = {}): State {
    // Sixty seconds; past that the loop ends in an AssertionError instead of hanging the test.
    val deadline = System.currentTimeMillis() + 60_000
    while (System.currentTimeMillis() < deadline) {
        // Runs whatever is queued on the main thread so work posted there lands before the state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val state = UpdateProgress.state.value
        onState(state)
        if (state is State.Completed || state is State.Failed) return state
        Thread.sleep(20)
    }
    throw AssertionError("download neither completed nor failed")
}

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadServiceTest {
    /**
     * Byte i holds i mod 251, so byte 251 is 0 and byte 252 is 1; a shifted or truncated copy
     * would not match.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system pick a free port, read back in baseUrl; the server starts at
     * construction, once per test instance.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/latest/app-2.0.apk" -> exchange.responseHeaders.add("Location", "/files/build.bin").also {
                    // A length of -1 sends headers with no body.
                    exchange.sendResponseHeaders(302, -1)
                }
                "/files/build.bin" -> exchange.sendResponseHeaders(200, body.size.toLong()).also {
                    exchange.responseBody.write(body)
                }
                // a chunked body cut off halfway: the client fails mid-file
                "/cut/app-2.0.apk" -> exchange.sendResponseHeaders(200, 0).also {
                    // Flushing pushes 100,000 bytes out before the throw, so the failure comes
                    // after part of the body has arrived.
                    exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
                    throw java.io.IOException("connection cut")
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            // Reached only by the branches that do not throw.
            exchange.close()
        }
        start()
    }
    /**
     * The server is already started, so address carries the port the system picked.
     */
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    /**
     * A getter, so each use asks the application afresh; the tests expect downloads under its
     * external files directory.
     */
    private val downloads get() = RuntimeEnvironment.getApplication().getExternalFilesDir(null)

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadFollowsRedirectAndKeepsFileUnderUrlName() {
        val service = startDownload("$baseUrl/latest/app-2.0.apk")

        val file = File(downloads, "app-2.0.apk")
        // Completed must carry the absolute path of the saved file.
        assertEquals(State.Completed(file.absolutePath), awaitDownloadEnd())
        assertArrayEquals(body, file.readBytes())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedDownloadLeavesNoFile() {
        startDownload("$baseUrl/missing.apk")
        assertTrue(awaitDownloadEnd() is State.Failed)

        // Same file name as the successful case, so the last check catches a partial file left
        // after the cut.
        startDownload("$baseUrl/cut/app-2.0.apk")
        assertTrue(awaitDownloadEnd() is State.Failed)
        assertFalse(File(downloads, "app-2.0.apk").exists())
    }

    @Test
    fun serviceWithoutUrlStopsItself() {
        // With no URL extra the service has stopped itself by the time startCommand returns, with
        // no looper pumping.
        assertTrue(shadowOf(startDownload(null)).isStoppedBySelf)
    }
}
