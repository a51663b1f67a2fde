/*
 * Supplies the multi-processor with a new tracker for each newly found barcode. Each tracker gets
 * a fresh BarcodeGraphic on the shared overlay, so each barcode has its own box and colour, while
 * all trackers report to the one listener.
 */
package com.wellelor;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker with its own graphic for each barcode the multi-processor finds.
 */
class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    private final BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay;
    private final BarcodeGraphicTracker.BarcodeUpdateListener listener;

    BarcodeTrackerFactory(BarcodeGraphicOverlay<BarcodeGraphic> graphicOverlay,
                          BarcodeGraphicTracker.BarcodeUpdateListener listener) {
        this.graphicOverlay = graphicOverlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        // The barcode argument is not used here; the graphic stays empty until the tracker's
        // onUpdate passes it a detection.
        BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
        return new BarcodeGraphicTracker(graphicOverlay, graphic, listener);
    }
}
