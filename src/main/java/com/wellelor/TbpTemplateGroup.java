package com.wellelor;

/**
 * A group of body parts of a TBP template photographed in one picture: its label, the view
 * (facing 0..5) and the body part numbers (1..32) it covers. Excluded groups are skipped by
 * serial imaging. Read from the server's JSON with Gson, so the field names are the JSON keys.
 */
public class TbpTemplateGroup {
    private int id;
    private String label;
    private int facing;
    private int[] body_parts;
    private boolean is_excluded;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public int getFacing() {
        return facing;
    }

    public int[] getBody_parts() {
        return body_parts;
    }

    public boolean isIs_excluded() {
        return is_excluded;
    }
}
