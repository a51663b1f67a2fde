/*
 * Stand-in for the device's cameras as the legacy android.hardware.Camera API sees them (used by
 * CameraActivity's CameraPreview and by Mobile Vision's CameraSource in BarcodeScanner). The host
 * here is Robolectric, whose own ShadowCamera has no cameras and takes empty pictures. This one
 * gives the device a back camera (sensor turned 90 degrees) and a front camera (270 degrees) whose
 * sensors are the CameraX stand-in's SensorCameras: pictures and preview frames show the same scene,
 * shaped by the zoom, flash, torch and focus area the app sets. Registered in robolectric.properties.
 */
package com.wellelor.device;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.core.impl.SensorCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(Camera.class)
public class LegacyCamera extends ShadowCamera {

    /** The device's cameras by id: lens facing and sensor orientation. */
    private static final int[][] CAMERAS = {
            {Camera.CameraInfo.CAMERA_FACING_BACK, 90}, {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
    private static final SensorCamera[] SENSORS = {
            new SensorCamera(CameraSelector.LENS_FACING_BACK), new SensorCamera(CameraSelector.LENS_FACING_FRONT)};
    /** What the driver reports besides Robolectric's defaults. */
    private static final String DEVICE_PARAMETERS = "picture-size=1280x960;picture-size-values=640x480,1280x960"
            + ";preview-size=640x480;preview-size-values=320x240,640x480;jpeg-quality=95"
            + ";focus-mode=continuous-picture;focus-mode-values=auto,continuous-picture,continuous-video"
            + ";flash-mode=off;flash-mode-values=off,on,auto,torch;zoom-supported=true;zoom=0;max-zoom=30"
            + ";focus-areas=(0,0,0,0,0);metering-areas=(0,0,0,0,0)";
    /** Time between preview frames. */
    private static final long FRAME_MILLIS = 100;

    @RealObject
    private Camera camera;
    private int cameraId;
    private Camera.PreviewCallback previewCallback;
    private boolean withBuffers;
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<>();
    private volatile Thread previewThread;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    protected static int getNumberOfCameras() {
        return CAMERAS.length;
    }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = CAMERAS[id][0];
        info.orientation = CAMERAS[id][1];
    }

    @Implementation
    protected static Camera open(int id) {
        Camera opened = ShadowCamera.open(id);
        ((LegacyCamera) Shadow.extract(opened)).cameraId = id;
        return opened;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            StringBuilder ratios = new StringBuilder("100");
            for (int zoom = 1; zoom <= 30; zoom++) {
                ratios.append(',').append(100 + zoom * 10);
            }
            parameters.unflatten(parameters.flatten() + ";" + DEVICE_PARAMETERS + ";zoom-ratios=" + ratios);
        }
        return parameters;
    }

    /**
     * Exposes the sensor at the picture size and hands the JPEG to the callbacks on the main
     * thread, as the camera's event handler would; the preview stops, as it does on a device.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPictureSize();
        Bitmap frame = expose(parameters, size.width, size.height, "on".equals(parameters.getFlashMode()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, parameters.getJpegQuality(), bytes);
        frame.recycle();
        stopPreview();
        main.post(() -> {
            if (shutter != null) shutter.onShutter();
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(bytes.toByteArray(), camera);
        });
    }

    /** Focuses at once and tells the callback on the main thread. */
    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        main.post(() -> callback.onAutoFocus(true, camera));
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        super.setPreviewCallback(callback);
        previewCallback = callback;
        withBuffers = false;
    }

    @Implementation
    @Override
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        previewCallback = callback;
        withBuffers = true;
    }

    @Implementation
    @Override
    protected void addCallbackBuffer(byte[] buffer) {
        buffers.add(buffer);
    }

    /** Starts sending NV21 preview frames to the preview callback, one each FRAME_MILLIS. */
    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (previewThread != null) return;
        Thread thread = new Thread(this::sendPreviewFrames, "camera preview " + cameraId);
        thread.setDaemon(true);
        previewThread = thread;
        thread.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        previewThread = null;
    }

    @Implementation
    @Override
    protected void release() {
        stopPreview();
        super.release();
    }

    private void sendPreviewFrames() {
        try {
            while (previewThread == Thread.currentThread()) {
                Thread.sleep(FRAME_MILLIS);
                Camera.PreviewCallback callback = previewCallback;
                if (callback == null) continue;
                Camera.Parameters parameters = getParameters();
                Camera.Size size = parameters.getPreviewSize();
                byte[] data = withBuffers ? buffers.poll() : new byte[size.width * size.height * 3 / 2];
                if (data == null || data.length < size.width * size.height * 3 / 2) continue;
                Bitmap frame = expose(parameters, size.width, size.height, false);
                toNv21(frame, data);
                frame.recycle();
                main.post(() -> {
                    if (previewThread != null) callback.onPreviewFrame(data, camera);
                });
            }
        } catch (InterruptedException | RuntimeException e) {
            previewThread = null;
        }
    }

    /** Sets the sensor to the parameters' zoom, torch and focus area, then exposes it. */
    private Bitmap expose(Camera.Parameters parameters, int width, int height, boolean flash) {
        SensorCamera sensor = SENSORS[cameraId];
        List<Integer> ratios = parameters.getZoomRatios();
        sensor.setZoomRatio(ratios.get(Math.min(parameters.getZoom(), ratios.size() - 1)) / 100f);
        sensor.enableTorch("torch".equals(parameters.getFlashMode()));
        List<Camera.Area> areas = parameters.getFocusAreas();
        if (areas != null && !areas.isEmpty() && areas.get(0).weight > 0) {
            // driver coordinates run from -1000 to 1000 across the sensor
            Rect area = areas.get(0).rect;
            sensor.startFocusAndMetering(new FocusMeteringAction.Builder(new SurfaceOrientedMeteringPointFactory(2000, 2000)
                    .createPoint(area.centerX() + 1000, area.centerY() + 1000)).build());
        }
        return sensor.captureFrame(width, height, flash);
    }

    /** Full-range BT.601 luma, then the V and U of each 2 x 2 block interleaved. */
    private static void toNv21(Bitmap frame, byte[] data) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF;
                int g = (c >> 8) & 0xFF;
                int b = c & 0xFF;
                data[y * width + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if (y % 2 == 0 && x % 2 == 0 && uv + 1 < data.length) {
                    data[uv++] = (byte) clamp(128 + 0.5f * r - 0.4187f * g - 0.0813f * b);
                    data[uv++] = (byte) clamp(128 - 0.1687f * r - 0.3313f * g + 0.5f * b);
                }
            }
        }
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
