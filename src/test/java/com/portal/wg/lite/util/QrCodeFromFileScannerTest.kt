/*
 * Checks that QrCodeFromFileScanner decodes a QR code drawn into a Bitmap and throws
 * NotFoundException on a blank one, and that its flow form passes every value through unchanged
 * while running the action on each in order.
 */
package com.portal.wg.lite.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.NotFoundException
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeFromFileScannerTest {
    @Test
    fun scanBitmapDecodesQrCodeAndThrowsWithoutOne() {
        val size = 200
        val matrix = QRCodeWriter().encode("wg://tunnel/home", BarcodeFormat.QR_CODE, size, size)
        // Index it maps to column it % size and row it / size, matching setPixels' row-major
        // layout with stride size; index 201 is column 1, row 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size)
        val scanner = QrCodeFromFileScanner(Any(), QRCodeReader())

        assertEquals("wg://tunnel/home", scanner.scanBitmapForResult(bitmap).text)

        // All white leaves no code for the reader to find.
        bitmap.eraseColor(Color.WHITE)
        assertThrows(NotFoundException::class.java) { scanner.scanBitmapForResult(bitmap) }
    }

    @Test
    fun flowRunsActionOnEachValue() {
        val seen = mutableListOf<Any?>()
        // null is among the values to show it is passed through and handed to the action like any
        // other.
        val values = runBlocking { QrCodeFromFileScanner(flowOf(1, "two", null)) { seen.add(it) }.toList() }

        assertEquals(listOf(1, "two", null), values)
        assertEquals(values, seen)
    }
}
