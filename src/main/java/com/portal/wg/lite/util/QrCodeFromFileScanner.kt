/*
 * Acts as a flow that runs an action on each upstream value before passing it on, and decodes QR
 * codes from bitmaps with ZXing. The meaning of the two stored properties depends on the caller:
 * collect treats them as an upstream flow and an action, while scanBitmapForResult treats reader
 * as a QRCodeReader.
 */
package com.portal.wg.lite.util

import android.graphics.Bitmap
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEach
import java.util.Collections

class QrCodeFromFileScanner(val contentResolver: Any, val reader: Any) : Flow<Any?> {

    constructor(layout: CoordinatorLayout, recyclerView: RecyclerView, floatingActionButton: FloatingActionButton) :
        this(recyclerView, floatingActionButton)

    /**
     * Stores the upstream flow as contentResolver and the action as reader, the pairing that
     * collect casts back.
     */
    constructor(upstream: Flow<Any?>, action: suspend (Any?) -> Unit) :
        this(upstream as Any, action as Any)

    // Runs the stored action on each upstream value before passing it on
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (contentResolver as Flow<Any?>).onEach(reader as suspend (Any?) -> Unit).collect(collector)
    }

    fun scanBitmapForResult(bitmap: Bitmap): Result {
        val width = bitmap.width
        val height = bitmap.height
        // The array holds one ARGB int per pixel in row-major order with a stride of width, so a
        // 640×480 bitmap gives 307200 entries.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // HybridBinarizer sets a black/white threshold for each local block of the luminance
        // image.
        val binaryBitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))
        // TRY_HARDER trades speed for accuracy. decode throws ZXing's NotFoundException,
        // ChecksumException or FormatException when no valid code is read.
        return (reader as QRCodeReader).decode(binaryBitmap,
            Collections.singletonMap(DecodeHintType.TRY_HARDER, true))
    }

}
