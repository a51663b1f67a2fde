package com.wellelor;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Follows one barcode across camera frames: shows its graphic while it is detected, removes it
 * when it is lost, and tells the listener of each detection.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode> {
    private final BarcodeGraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeGraphic graphic;
    private final BarcodeUpdateListener barcodeUpdateListener;

    /**
     * Receives each barcode detection, on the detector's thread.
     */
    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(BarcodeGraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic,
                          BarcodeUpdateListener listener) {
        this.overlay = overlay;
        this.graphic = graphic;
        this.barcodeUpdateListener = listener;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        if (barcodeUpdateListener != null)
            barcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item) {
        // the barcode first: a tap may read the graphic as soon as it is on the overlay
        graphic.updateItem(item);
        overlay.add(graphic);
    }

    /**
     * The barcode was not seen in this frame; it is hidden until it comes back or is done.
     */
    @Override
    public void onMissing(Detector.Detections<Barcode> detectionResults) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
