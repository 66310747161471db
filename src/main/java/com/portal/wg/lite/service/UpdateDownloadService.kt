/*
 * Downloads an update file in a foreground service and reports its progress both in a notification
 * and in the shared UpdateProgress state. onCreate creates the notification channel and enters the
 * foreground; onStartCommand then launches download on an IO coroutine. download follows
 * redirects, streams the body to app-specific external storage, and hands progress, completion or
 * failure to main-thread callbacks. Those callbacks update the notification and the state, and the
 * completion and failure callbacks stop the service. onDestroy cancels the scope and clears a
 * leftover Downloading state.
 */
package com.portal.wg.lite.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.portal.wg.lite.R
import com.portal.wg.lite.util.UpdateProgress
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateDownloadService : Service() {

    /**
     * SupervisorJob keeps one failed download coroutine from cancelling the scope; onDestroy
     * cancels it as a whole.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Looked up from the system on every access rather than cached.
     */
    val nm: NotificationManager
        get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        const val EXTRA_DOWNLOAD_URL = "download_url"
        const val NOTIFICATION_ID = 9003
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(
            "portal_wg_updates",
            getString(R.string.update_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            enableVibration(false)
        }
        nm.createNotificationChannel(channel)

        val initialText = getString(R.string.update_downloading)
        // Posts an indeterminate notification at once, before any URL is known, and mirrors it in
        // the shared state with 0 percent.
        startForeground(NOTIFICATION_ID, buildNotification(0, initialText, true))
        UpdateProgress._state.value = UpdateProgress.State.Downloading(initialText, 0)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadUrl = intent?.getStringExtra(EXTRA_DOWNLOAD_URL)
        // With no URL nothing is launched and the service stops itself; START_NOT_STICKY means the
        // system will not restart it after being killed.
        if (downloadUrl == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        scope.launch {
            // The saved file takes the last path segment, so ".../app-1.apk" becomes "app-1.apk".
            val apkName = downloadUrl.substringAfterLast('/')
            download(downloadUrl, apkName)
        }

        return START_NOT_STICKY
    }

    private suspend fun download(url: String, fileName: String) {
        val apkFile = File(getExternalFilesDir(null), fileName)
        var current: HttpURLConnection? = null
        try {
            // current always holds the latest connection so the catch block can disconnect
            // whichever one was open when the failure happened.
            var connection = (URL(url).openConnection() as HttpURLConnection).also { current = it }
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.connect()

            var redirectCount = 0
            // Follows at most 5 hops by hand, which covers redirects HttpURLConnection will not
            // follow itself, such as a switch between http and https; a 3xx without Location ends
            // the loop early.
            while (connection.responseCode in 300..399 && redirectCount < 5) {
                val location = connection.getHeaderField("Location") ?: break
                connection.disconnect()
                // A Location that URL cannot parse throws, which lands in the catch block.
                val newUrl = URL(location)
                connection = (newUrl.openConnection() as HttpURLConnection).also { current = it }
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.connect()
                redirectCount++
            }

            // Is -1 when the server sends no length, which makes the progress indeterminate below.
            val contentLength = connection.contentLengthLong
            val buffer = ByteArray(16_384)
            var bytesRead: Long = 0
            var lastUpdateMs = 0L

            connection.inputStream.use { input ->
                FileOutputStream(apkFile).use { output ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) break
                        output.write(buffer, 0, n)
                        bytesRead += n

                        val now = System.currentTimeMillis()
                        // lastUpdateMs starts at 0, so the first chunk always reports; after that,
                        // updates come at most about every 300 ms.
                        if (now - lastUpdateMs > 300) {
                            lastUpdateMs = now
                            // For example, 5,242,880 of 20,971,520 bytes gives 25, shown as "5.0
                            // MB / 20.0 MB".
                            val percent = if (contentLength > 0) {
                                (bytesRead * 100 / contentLength).toInt()
                            } else {
                                -1
                            }
                            val sizeStr = String.format("%.1f MB", bytesRead / (1024f * 1024f)) +
                                if (contentLength > 0) {
                                    " / " + String.format("%.1f MB", contentLength / (1024f * 1024f))
                                } else ""
                            withContext(Dispatchers.Main) {
                                onProgress(percent, sizeStr)
                            }
                        }
                    }
                }
            }
            connection.disconnect()

            withContext(Dispatchers.Main) {
                onComplete(apkFile)
            }
        } catch (e: Exception) {
            current?.disconnect()
            // Removes any partly written file so a failed download leaves nothing behind.
            apkFile.delete()
            withContext(Dispatchers.Main) {
                onError(e)
            }
        }
    }

    private fun onProgress(percent: Int, text: String) {
        // A negative percent, meaning unknown length, shows an indeterminate bar, while the state
        // still carries -1.
        val notification = if (percent >= 0) {
            buildNotification(percent, "$text ($percent%)", false)
        } else {
            buildNotification(0, text, true)
        }
        nm.notify(NOTIFICATION_ID, notification)
        UpdateProgress._state.value = UpdateProgress.State.Downloading(text, percent)
    }

    private fun onComplete(file: File) {
        nm.cancel(NOTIFICATION_ID)
        UpdateProgress._state.value = UpdateProgress.State.Completed(file.absolutePath)
        stopSelf()
    }

    private fun onError(e: Exception) {
        nm.cancel(NOTIFICATION_ID)
        UpdateProgress._state.value = UpdateProgress.State.Failed(e.message ?: e.javaClass.simpleName)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        // If the service stops while downloading, reset to Idle
        if (UpdateProgress.state.value is UpdateProgress.State.Downloading) {
            UpdateProgress._state.value = UpdateProgress.State.Idle
        }
        super.onDestroy()
    }

    fun buildNotification(percent: Int, text: String, isIndeterminate: Boolean): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // The channel id must match the one created in onCreate, or the notification has no
        // channel.
        return NotificationCompat.Builder(this, "portal_wg_updates")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.update_downloading_title))
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setProgress(100, percent.coerceAtMost(100), isIndeterminate)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
    }
}
