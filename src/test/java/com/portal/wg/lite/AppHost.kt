/*
 * Runs a download against a given URL and prints each distinct progress state until it completes
 * or fails.
 */
package com.portal.wg.lite

import com.portal.wg.lite.service.awaitDownloadEnd
import com.portal.wg.lite.service.startDownload
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: Robolectric plays Android, creating the Application from the manifest and starting
 * UpdateDownloadService with the URL given as -Ddownload.url. Skipped by a plain test run; see README.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        startDownload(System.getProperty("download.url"))
        var last: Any? = null
        // The callback runs on every poll; comparing with last prints a state only when it
        // changes.
        awaitDownloadEnd { state -> if (state != last) println(state).also { last = state } }
    }
}
