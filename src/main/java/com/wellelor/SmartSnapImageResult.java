package com.wellelor;

/**
 * A stored spot image as used by SmartSnap to suggest which spot a new photo shows: the spot's
 * ssid and uuid, the image's uuid, its thumbnail bytes, its feature vector (empty when none was
 * computed) and its distance to the vector of the new photo.
 */
public class SmartSnapImageResult {
    private int mole_id;
    private String mole_uuid;
    private String image_uuid;
    private byte[] image;
    private float[] vector;
    private float euclideanDistance;

    public SmartSnapImageResult(int mole_id, String mole_uuid, String image_uuid, byte[] image, float[] vector) {
        this.mole_id = mole_id;
        this.mole_uuid = mole_uuid;
        this.image_uuid = image_uuid;
        this.image = image;
        this.vector = vector != null ? vector : new float[0];
    }

    public int getMole_id() {
        return mole_id;
    }

    public String getMole_uuid() {
        return mole_uuid;
    }

    public String getImage_uuid() {
        return image_uuid;
    }

    public byte[] getImage() {
        return image;
    }

    public float[] getVector() {
        return vector;
    }

    public float getEuclideanDistance() {
        return euclideanDistance;
    }

    public void setEuclideanDistance(float euclideanDistance) {
        this.euclideanDistance = euclideanDistance;
    }
}
