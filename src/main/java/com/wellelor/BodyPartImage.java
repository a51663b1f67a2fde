package com.wellelor;

import android.content.Context;

/**
 * A full-body (total body) photo of one part of the body. body_site numbers the part, facing is
 * the view (0 front, 1 back, 2 right, 3 left, 4 top, 5 bottom) and body_side the side of the body
 * (0 left, 1 right, -1 none). A photo with all three at -1 is not placed on the body.
 */
public class BodyPartImage extends GalleryImage {

    /**
     * Names of the body sites, indexed by body_site.
     */
    private static final int[] BODY_SITES = {
            R.string.foot,      // 0
            R.string.leg,       // 1
            R.string.thigh,     // 2
            R.string.back,      // 3
            R.string.abdomen,   // 4
            R.string.chest,     // 5
            R.string.neck,      // 6
            R.string.hand,      // 7
            R.string.forearm,   // 8
            R.string.arm,       // 9
            R.string.face,      // 10
            R.string.head,      // 11
            R.string.torso      // 12
    };

    /**
     * Names of the views, indexed by facing.
     */
    private static final int[] FACINGS = {
            R.string.frontLocation,
            R.string.backLocation,
            R.string.right_facing,
            R.string.left_facing,
            R.string.top_facing,
            R.string.bottom_facing
    };

    private int body_site = -1;
    private int facing = -1;
    private int body_side = -1;

    public BodyPartImage() {
        setImage_type(Type.BODY_PART_IMAGE);
    }

    public int getBody_site() {
        return body_site;
    }

    public void setBody_site(int body_site) {
        this.body_site = body_site;
    }

    public int getFacing() {
        return facing;
    }

    public void setFacing(int facing) {
        this.facing = facing;
    }

    public int getBody_side() {
        return body_side;
    }

    public void setBody_side(int body_side) {
        this.body_side = body_side;
    }

    public String getBody_site_string(Context context) {
        return get_body_site_string(context, body_site, facing, body_side);
    }

    /**
     * @return the localized name of a body part, e.g. "Left: Arm - Front"; the side is left out
     * for parts without one and the view for unknown facings. An unknown site gives an empty
     * string.
     */
    public static String get_body_site_string(Context context, int body_site, int facing, int body_side) {
        if (body_site < 0 || body_site >= BODY_SITES.length)
            return "";

        String text = context.getString(BODY_SITES[body_site]);
        if (body_side == 0)
            text = context.getString(R.string.left, text);
        else if (body_side == 1)
            text = context.getString(R.string.right, text);

        if (facing >= 0 && facing < FACINGS.length)
            text += " - " + context.getString(FACINGS[facing]);
        return text;
    }
}
