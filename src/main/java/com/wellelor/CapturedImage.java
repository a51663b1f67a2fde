package com.wellelor;

/**
 * A photo just taken with the CameraX camera, before it is saved as an image: the file path, the
 * thumbnail path once made, which of the two DermTech shots it is, the lens and zoom it was taken
 * with, and its camera specs (JSON text). Passed between screens as JSON with Gson.
 */
public class CapturedImage {

    /**
     * Which shot of a capture it is: the normal photo or the 2x zoomed DermTech photo.
     */
    public enum IMAGE_TYPE {ONE_X_IMAGE, TWO_X_IMAGE}

    public String path;
    public String pathThumbnail;
    public IMAGE_TYPE imageType;
    public CameraXActivity.LENS_MODE lensMode;
    public float zoom;
    public String specs;

    public CapturedImage(String path, IMAGE_TYPE imageType, CameraXActivity.LENS_MODE lensMode, float zoom) {
        this.path = path;
        this.imageType = imageType;
        this.lensMode = lensMode;
        this.zoom = zoom;
    }
}
