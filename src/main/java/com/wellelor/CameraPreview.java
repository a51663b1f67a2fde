package com.wellelor;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Live preview of the legacy camera for CameraActivity. It picks the largest picture size (and
 * tells the activity its shorter side), a preview size of the same shape, runs the preview while
 * its surface exists, and offers tap-to-focus, pinch zoom and the flash setting. The activity owns
 * the camera: it opens it, takes the picture and releases it under CameraActivity.cameraLock.
 */
@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Half the side of the focus area, in the driver's -1000..1000 coordinates.
     */
    private static final int FOCUS_AREA_HALF = 100;

    private final Camera camera;
    private final int screenHeight;
    private final int orientation;
    private Camera.Size previewSize;
    private boolean stopped;
    private float zoomLevel;

    public CameraPreview(CameraActivity activity, Camera camera, int screenHeight, int orientation) {
        super(activity);
        this.camera = camera;
        this.screenHeight = screenHeight;
        this.orientation = orientation;
        getHolder().addCallback(this);

        synchronized (CameraActivity.cameraLock) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size pictureSize = largest(parameters.getSupportedPictureSizes());
                if (pictureSize != null) {
                    parameters.setPictureSize(pictureSize.width, pictureSize.height);
                    activity.setPictureSize(Math.min(pictureSize.width, pictureSize.height));
                    previewSize = sameShape(parameters.getSupportedPreviewSizes(), pictureSize);
                    if (previewSize != null)
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
                parameters.setJpegQuality(100);
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
                camera.setDisplayOrientation(orientation);
            } catch (RuntimeException e) {
                ParseUtils.log(activity, e, getClass(), "Exception while setting up the camera in CameraPreview: " + e.getMessage(),
                        -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null)
            return;
        synchronized (CameraActivity.cameraLock) {
            if (stopped)
                return;
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
                // the preview was not running
            }
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraActivity stops the preview and releases the camera itself
    }

    /**
     * Stops the preview for good; the camera may be released afterwards.
     */
    public void stop() {
        synchronized (CameraActivity.cameraLock) {
            if (stopped)
                return;
            stopped = true;
            try {
                camera.stopPreview();
            } catch (RuntimeException ignored) {
                // already released
            }
        }
    }

    /**
     * Focuses on the area around a point of this view, then returns to continuous focus.
     */
    public void setAutoFocus(int x, int y) {
        synchronized (CameraActivity.cameraLock) {
            if (stopped || getWidth() == 0 || getHeight() == 0)
                return;
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes == null || !focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                    return;
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> areas = new ArrayList<>();
                    areas.add(new Camera.Area(toDriverArea(x, y), 1000));
                    parameters.setFocusAreas(areas);
                    if (parameters.getMaxNumMeteringAreas() > 0)
                        parameters.setMeteringAreas(areas);
                }
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.cancelAutoFocus();
                camera.setParameters(parameters);
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera focusedCamera) {
                        restoreContinuousFocus(focusModes);
                    }
                });
            } catch (RuntimeException e) {
                ParseUtils.log(getContext(), "Auto focus failed in CameraPreview: " + e.getMessage());
            }
        }
    }

    private void restoreContinuousFocus(List<String> focusModes) {
        synchronized (CameraActivity.cameraLock) {
            if (stopped || !focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                return;
            try {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            } catch (RuntimeException ignored) {
                // the camera was released meanwhile
            }
        }
    }

    /**
     * Zooms with a pinch step: a factor above 1 zooms in, below 1 zooms out. The step is larger
     * for a wide pinch.
     *
     * @param span        current distance between the fingers in pixels
     * @param scaleFactor ratio of the span to the previous span
     */
    public void setZoom(float span, float scaleFactor) {
        synchronized (CameraActivity.cameraLock) {
            if (stopped)
                return;
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (!parameters.isZoomSupported())
                    return;
                int maxZoom = parameters.getMaxZoom();
                float reference = Math.max(1f, Math.min(getWidth(), getHeight()));
                zoomLevel += (scaleFactor - 1f) * maxZoom * Math.max(1f, span / reference);
                zoomLevel = Math.max(0f, Math.min(maxZoom, zoomLevel));
                if (Math.round(zoomLevel) != parameters.getZoom()) {
                    parameters.setZoom(Math.round(zoomLevel));
                    camera.setParameters(parameters);
                }
            } catch (RuntimeException e) {
                ParseUtils.log(getContext(), "Zoom failed in CameraPreview: " + e.getMessage());
            }
        }
    }

    /**
     * @param flashMode "on" or "off"
     */
    public void setFlashMode(String flashMode) {
        synchronized (CameraActivity.cameraLock) {
            if (stopped)
                return;
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> modes = parameters.getSupportedFlashModes();
                String mode = "on".equals(flashMode) ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
                if (modes != null && modes.contains(mode)) {
                    parameters.setFlashMode(mode);
                    camera.setParameters(parameters);
                }
            } catch (RuntimeException e) {
                ParseUtils.log(getContext(), "Flash mode failed in CameraPreview: " + e.getMessage());
            }
        }
    }

    /**
     * Keeps the preview's shape: full width, the height following the preview size (which the
     * camera reports in landscape), at most the screen height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSize != null && width > 0) {
            boolean portrait = orientation == 90 || orientation == 270;
            float ratio = portrait ? 1f * previewSize.width / previewSize.height : 1f * previewSize.height / previewSize.width;
            height = (int) (width * ratio);
            if (screenHeight > 0)
                height = Math.min(height, screenHeight);
        }
        setMeasuredDimension(width, height);
    }

    private void startPreview(SurfaceHolder holder) {
        synchronized (CameraActivity.cameraLock) {
            if (stopped)
                return;
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                ParseUtils.log(getContext(), "Preview could not start in CameraPreview: " + e.getMessage());
            }
        }
    }

    /**
     * Maps a point of this view to a focus rectangle in the driver's coordinates, which are those
     * of the sensor before the display rotation.
     */
    private Rect toDriverArea(int x, int y) {
        // view point in -1000..1000
        float vx = 2000f * x / getWidth() - 1000f;
        float vy = 2000f * y / getHeight() - 1000f;
        // undo the display rotation
        float dx;
        float dy;
        switch (orientation) {
            case 90:
                dx = vy;
                dy = -vx;
                break;
            case 180:
                dx = -vx;
                dy = -vy;
                break;
            case 270:
                dx = -vy;
                dy = vx;
                break;
            default:
                dx = vx;
                dy = vy;
        }
        int cx = (int) Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, dx));
        int cy = (int) Math.max(-1000 + FOCUS_AREA_HALF, Math.min(1000 - FOCUS_AREA_HALF, dy));
        return new Rect(cx - FOCUS_AREA_HALF, cy - FOCUS_AREA_HALF, cx + FOCUS_AREA_HALF, cy + FOCUS_AREA_HALF);
    }

    private static Camera.Size largest(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || size.width * size.height > best.width * best.height)
                    best = size;
            }
        }
        return best;
    }

    /**
     * @return the largest size with the aspect ratio of the picture, or the largest size
     */
    private static Camera.Size sameShape(List<Camera.Size> sizes, Camera.Size picture) {
        if (sizes == null)
            return null;
        float ratio = 1f * picture.width / picture.height;
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (Math.abs(1f * size.width / size.height - ratio) < 0.02f
                    && (best == null || size.width * size.height > best.width * best.height))
                best = size;
        }
        return best != null ? best : largest(sizes);
    }
}
