package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers of the body map.
 * <p>
 * The 3-D model (the mesh of the native library bodymap, stubs/native/bodymap.c) stands on y = 0
 * and grows along +y, centred on x = 0 and facing +z; units are metres. The 2-D body map (the colour maps) has the reference width bodymap_width_actual and the
 * same scale on both axes. On the front view the left half of the picture is the body's right
 * side; on the back view it is the body's left side (see Mole.getBody_site).
 * <p>
 * Each default position is a {x, y, z} point: the camera looks from the camera position at the
 * target position. Callers must not write to these arrays.
 */
public class BodyMapUtils {

    /**
     * Reference width of the 2-D body map, refreshed from R.integer.bodymap_width_actual whenever a
     * context is at hand.
     */
    private static int bodymapWidthActual = 1000;

    // Bounding box of the body in model space {minX, maxX, minY, maxY}, per gender.
    private static final float[] BOUNDARY_MALE = {-0.45f, 0.45f, 0f, 1.80f};
    private static final float[] BOUNDARY_FEMALE = {-0.42f, 0.42f, 0f, 1.68f};

    static float minX = BOUNDARY_FEMALE[0];
    static float maxX = BOUNDARY_FEMALE[1];
    static float minY = BOUNDARY_FEMALE[2];
    static float maxY = BOUNDARY_FEMALE[3];

    /* Whole body, front */
    public static final float[] defaultFrontTorsoPositionCameraM = {0f, 1.05f, 3.4f};
    public static final float[] defaultFrontTorsoPositionTargetM = {0f, 0.95f, 0f};
    public static final float[] defaultFrontTorsoPositionCameraF = {0f, 1.0f, 3.2f};
    public static final float[] defaultFrontTorsoPositionTargetF = {0f, 0.9f, 0f};

    /* Head, seen a little from the side so that an ear shows */
    public static final float[] defaultFrontHeadPositionCameraM = {0.35f, 1.685f, 0.75f};
    public static final float[] defaultFrontHeadPositionTargetM = {0f, 1.685f, 0f};
    public static final float[] defaultFrontHeadPositionCameraF = {0.33f, 1.573f, 0.7f};
    public static final float[] defaultFrontHeadPositionTargetF = {0f, 1.573f, 0f};

    /* Palms, anatomical position (palms forward). The body's left is on +x. */
    public static final float[] defaultLeftPalmPositionCameraM = {0.25f, 0.8f, 0.5f};
    public static final float[] defaultLeftPalmPositionTargetM = {0.25f, 0.8f, 0f};
    public static final float[] defaultLeftPalmPositionCameraF = {0.233f, 0.747f, 0.47f};
    public static final float[] defaultLeftPalmPositionTargetF = {0.233f, 0.747f, 0f};
    public static final float[] defaultRightPalmPositionCameraM = {-0.25f, 0.8f, 0.5f};
    public static final float[] defaultRightPalmPositionTargetM = {-0.25f, 0.8f, 0f};
    public static final float[] defaultRightPalmPositionCameraF = {-0.233f, 0.747f, 0.47f};
    public static final float[] defaultRightPalmPositionTargetF = {-0.233f, 0.747f, 0f};

    /* Feet, seen from the front and above */
    public static final float[] defaultLeftFootPositionCameraM = {0.085f, 0.45f, 0.6f};
    public static final float[] defaultLeftFootPositionTargetM = {0.085f, 0.04f, 0.05f};
    public static final float[] defaultLeftFootPositionCameraF = {0.079f, 0.42f, 0.56f};
    public static final float[] defaultLeftFootPositionTargetF = {0.079f, 0.037f, 0.047f};
    public static final float[] defaultRightFootPositionCameraM = {-0.085f, 0.45f, 0.6f};
    public static final float[] defaultRightFootPositionTargetM = {-0.085f, 0.04f, 0.05f};
    public static final float[] defaultRightFootPositionCameraF = {-0.079f, 0.42f, 0.56f};
    public static final float[] defaultRightFootPositionTargetF = {-0.079f, 0.037f, 0.047f};

    /**
     * Gender of each patient (by ssid) as used for the cached thumbnails.
     */
    private static final Map<Integer, Integer> patientGenders = new HashMap<>();
    /**
     * Grey body pictures keyed by "gender:facing:width".
     */
    private static final Map<String, Bitmap> bodyBitmaps = new HashMap<>();

    /**
     * Sets the bounding box of the body for the given gender (positive: male, otherwise female).
     */
    public static synchronized void setBoundary(int gender) {
        float[] boundary = gender > 0 ? BOUNDARY_MALE : BOUNDARY_FEMALE;
        minX = boundary[0];
        maxX = boundary[1];
        minY = boundary[2];
        maxY = boundary[3];
    }

    /**
     * @return {minX, maxX, minY, maxY} of the current boundary
     */
    static synchronized float[] getBoundary() {
        return new float[]{minX, maxX, minY, maxY};
    }

    static int getBodymapWidth() {
        return bodymapWidthActual;
    }

    static void setBodymapWidth(Context context) {
        if (context != null) {
            int width = context.getResources().getInteger(R.integer.bodymap_width_actual);
            if (width > 0)
                bodymapWidthActual = width;
        }
    }

    /**
     * Maps a point of the 3-D model to the 2-D body map.
     *
     * @param x3d model x
     * @param y3d model y
     * @param zn  z of the surface normal; 0 or more is the front
     * @return {x, y, facing} with x and y in reference pixels and facing 0 (front) or 1 (back)
     */
    public static synchronized int[] get2d(float x3d, float y3d, float zn) {
        int facing = zn >= 0 ? 0 : 1;
        float scale = bodymapWidthActual / (maxX - minX);
        float x = facing == 0 ? (x3d - minX) * scale : (maxX - x3d) * scale;
        float y = (maxY - y3d) * scale;
        int height = (int) ((maxY - minY) * scale);
        int x2d = Math.max(0, Math.min(bodymapWidthActual, Math.round(x)));
        int y2d = Math.max(0, Math.min(height, Math.round(y)));
        return new int[]{x2d, y2d, facing};
    }

    /**
     * Maps a point of the 2-D body map back to the frontal plane of the model.
     *
     * @return {x3d, y3d, z3d, xn, yn, zn}
     */
    static synchronized float[] get3d(float x, float y, int facing) {
        float scale = bodymapWidthActual / (maxX - minX);
        float x3d = facing == 0 ? x / scale + minX : maxX - x / scale;
        float y3d = maxY - y / scale;
        float zn = facing == 0 ? 1f : -1f;
        return new float[]{x3d, y3d, 0f, 0f, 0f, zn};
    }

    /**
     * Wraps the values in a direct buffer in native byte order, positioned at 0, as GL expects.
     */
    public static FloatBuffer setBuffer(float[] values, int bytesPerFloat) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(values.length * bytesPerFloat);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = byteBuffer.asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Forgets every cached body picture and patient gender.
     */
    public static synchronized void reset() {
        for (Bitmap bitmap : bodyBitmaps.values()) {
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        bodyBitmaps.clear();
        patientGenders.clear();
    }

    /**
     * Forgets what is cached for one patient, so that thumbnails follow a changed gender.
     *
     * @param patientSsid ssid of the patient
     */
    public static synchronized void reset(int patientSsid) {
        patientGenders.remove(patientSsid);
    }

    /**
     * Draws the part of the body map around the spot, with the spot marked.
     *
     * @param context context for the resources and the patient lookup
     * @param mole    the spot
     * @param width   width of the thumbnail in pixels
     * @param height  height of the thumbnail in pixels
     * @param ratio   zoom: 1 shows the whole height of the body, 2 half of it, and so on
     * @return the thumbnail, never null
     */
    public static Bitmap getBodymapThumbnail(Context context, Wound mole, int width, int height, float ratio) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (context == null || mole == null)
            return thumbnail;
        setBodymapWidth(context);

        int gender = getGender(context, mole.getPatient_id());
        int facing = mole.getFacing() == 1 ? 1 : 0;
        Bitmap body = getBodyBitmap(context, gender, facing);
        Canvas canvas = new Canvas(thumbnail);
        if (body == null)
            return thumbnail;

        // body is drawn at the reference width, so the spot coordinates are its pixels
        float zoom = ratio > 0 ? ratio : 1f;
        float windowHeight = body.getHeight() / zoom;
        float windowWidth = windowHeight * width / height;
        float spotX = mole.getX();
        float spotY = mole.getY();
        float left = spotX - windowWidth / 2f;
        float top = spotY - windowHeight / 2f;
        // Keeps the body inside the window when the window is larger than the body
        if (windowWidth >= body.getWidth())
            left = (body.getWidth() - windowWidth) / 2f;
        else
            left = Math.max(0, Math.min(body.getWidth() - windowWidth, left));
        if (windowHeight >= body.getHeight())
            top = (body.getHeight() - windowHeight) / 2f;
        else
            top = Math.max(0, Math.min(body.getHeight() - windowHeight, top));

        float scale = width / windowWidth;
        RectF destination = new RectF(-left * scale, -top * scale,
                (body.getWidth() - left) * scale, (body.getHeight() - top) * scale);
        Paint bodyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        synchronized (BodyMapUtils.class) {
            if (body.isRecycled())
                body = getBodyBitmap(context, gender, facing);
            if (body != null)
                canvas.drawBitmap(body, new Rect(0, 0, body.getWidth(), body.getHeight()), destination, bodyPaint);
        }

        // the spot
        float cx = (spotX - left) * scale;
        float cy = (spotY - top) * scale;
        float radius = Math.max(2f, Math.min(width, height) / 12f);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(getSpotColor(context, mole));
        canvas.drawCircle(cx, cy, radius, fill);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(1f, radius / 3f));
        ring.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, ring);
        return thumbnail;
    }

    /**
     * @return the colour of the spot, or the app's default spot colour
     */
    static int getSpotColor(Context context, Mole mole) {
        String color = mole.getColor();
        if (color != null && !color.isEmpty() && !color.equals("null")) {
            try {
                return Color.parseColor(color.startsWith("#") ? color : "#" + color);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return ContextCompat.getColor(context, R.color.teal);
    }

    /**
     * @return the gender of the patient, 0 (female) when unknown
     */
    private static int getGender(Context context, int patientSsid) {
        synchronized (BodyMapUtils.class) {
            Integer gender = patientGenders.get(patientSsid);
            if (gender != null)
                return gender;
        }
        int gender = 0;
        Patient patient = PageChangeClickListener.Current.getPatient(context);
        if (patient == null || patient.getSsid() != patientSsid) {
            PatientDatabaseHandler patientDB = new PatientDatabaseHandler(context);
            Patient stored = patientDB.getPatient(patientSsid);
            patientDB.close();
            if (stored != null)
                patient = stored;
        }
        if (patient != null && patient.getSsid() == patientSsid)
            gender = patient.getGender();
        synchronized (BodyMapUtils.class) {
            patientGenders.put(patientSsid, gender);
        }
        return gender;
    }

    /**
     * @return the body picture at the reference width, in grey, without the site colours
     */
    private static synchronized Bitmap getBodyBitmap(Context context, int gender, int facing) {
        String key = (gender > 0 ? 1 : 0) + ":" + facing + ":" + bodymapWidthActual;
        Bitmap cached = bodyBitmaps.get(key);
        if (cached != null && !cached.isRecycled())
            return cached;

        int resource;
        if (gender > 0)
            resource = facing == 0 ? R.drawable.bodymap_male_front_colormap : R.drawable.bodymap_male_back_colormap;
        else
            resource = facing == 0 ? R.drawable.bodymap_female_front_colormap : R.drawable.bodymap_female_back_colormap;
        Bitmap colormap = BitmapFactory.decodeResource(context.getResources(), resource);
        if (colormap == null)
            return null;

        float scale = 1f * bodymapWidthActual / colormap.getWidth();
        int bodyHeight = Math.max(1, Math.round(colormap.getHeight() * scale));
        Bitmap body = Bitmap.createBitmap(bodymapWidthActual, bodyHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(body);
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(grey));
        canvas.drawBitmap(colormap, new Rect(0, 0, colormap.getWidth(), colormap.getHeight()),
                new Rect(0, 0, bodymapWidthActual, bodyHeight), paint);
        colormap.recycle();
        bodyBitmaps.put(key, body);
        return body;
    }
}
