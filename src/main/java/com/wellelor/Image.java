package com.wellelor;

/**
 * A photo of a spot taken at a checkup. annotation holds the bytes of the doctor's drawing over
 * the photo and annotation_image its server path.
 */
public class Image extends GalleryImage {
    private int checkup_id;
    private byte[] annotation;
    private String annotation_image;

    public int getCheckup_id() {
        return checkup_id;
    }

    public void setCheckup_id(int checkup_id) {
        this.checkup_id = checkup_id;
    }

    public byte[] getAnnotation() {
        return annotation;
    }

    public void setAnnotation(byte[] annotation) {
        this.annotation = annotation;
    }

    public String getAnnotation_image() {
        return annotation_image;
    }

    public void setAnnotation_image(String annotation_image) {
        this.annotation_image = annotation_image;
    }
}
