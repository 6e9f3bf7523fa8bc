/*
 * Barcode callback for the invite scanner that shares the done flag with the UI, so after one
 * result every later result is ignored until something sets done back to false.
 */
package com.dralevan.app.ui.friends

import androidx.compose.runtime.MutableState
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Handles only the first decoded barcode: one-shot latch, pause camera, then hand to the UI. */
class ScanBarcodeCallback internal constructor(
    private val view: DecoratedBarcodeView,
    private val onResult: (String) -> Unit,
    private val done: MutableState<Boolean>,
) : BarcodeCallback {
    override fun barcodeResult(result: BarcodeResult?) {
        if (done.value) return
        // A null result, or one without text, does not trip the latch, so scanning continues.
        val text = result?.text ?: return
        done.value = true
        view.pause()
        onResult(text)
    }

    override fun possibleResultPoints(points: List<ResultPoint>) {}
}
