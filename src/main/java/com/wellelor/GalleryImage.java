package com.wellelor;

/**
 * A photo kept by the app: the server url of the full image, the thumbnail and full-size bytes
 * kept locally, when it was taken, the camera specs (JSON text) and what kind of photo it is.
 * Gallery images not yet assigned to a spot are listed in QuickSnapActivity; Image and
 * BodyPartImage extend it for spot and full-body photos.
 */
public class GalleryImage extends SyncEntity {

    /**
     * Kinds of photos. The ordinal is what is stored and sent as the image type, and the first
     * three are the choices of the image type spinner (R.array.image_type_array), so the order
     * must not change.
     */
    public enum Type {
        MICROIMAGE,
        CLINICAL,
        BODY_PART_IMAGE,
        PROFILE_DOCTOR,
        PROFILE_PATIENT,
        ANNOTATION,
        SIGNATURE,
        PATHOLOGY,
        INSURANCE_CARD_FRONT,
        INSURANCE_CARD_BACK,
        SECONDARY_CARD_FRONT,
        SECONDARY_CARD_BACK
    }

    private int id;
    private int patient_id;
    private String image;
    private byte[] thumbnail;
    private byte[] fullsize;
    private String date;
    private String specs;
    private Type image_type = Type.MICROIMAGE;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPatient_id() {
        return patient_id;
    }

    public void setPatient_id(int patient_id) {
        this.patient_id = patient_id;
    }

    /**
     * @return the path of the full image on the server, relative to the base url
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public byte[] getFullsize() {
        return fullsize;
    }

    public void setFullsize(byte[] fullsize) {
        this.fullsize = fullsize;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSpecs() {
        return specs;
    }

    public void setSpecs(String specs) {
        this.specs = specs;
    }

    public Type getImage_type() {
        return image_type;
    }

    public void setImage_type(Type image_type) {
        this.image_type = image_type;
    }

    /**
     * Sets the type from its stored ordinal; an unknown value keeps the current type.
     */
    public void setImage_type(int image_type) {
        if (image_type >= 0 && image_type < Type.values().length)
            this.image_type = Type.values()[image_type];
    }

    /**
     * Two objects of the same class with the same ssid stand for the same photo, e.g. a list entry
     * and the copy read again from the database.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;
        return ssid == ((GalleryImage) object).ssid;
    }

    @Override
    public int hashCode() {
        return ssid;
    }
}
