package com.wellelor;

/**
 * A lesion marked on a full-body photo. x and y are fractions (0..1) of the photo's width and
 * height; image_id is the ssid of the BodyPartImage and mole_id the ssid of the spot it is linked
 * to (0 when not linked).
 */
public class BodyPartMole extends SyncEntity {
    private int id;
    private int image_id;
    private int mole_id;
    private float x;
    private float y;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getImage_id() {
        return image_id;
    }

    public void setImage_id(int image_id) {
        this.image_id = image_id;
    }

    public int getMole_id() {
        return mole_id;
    }

    public void setMole_id(int mole_id) {
        this.mole_id = mole_id;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
