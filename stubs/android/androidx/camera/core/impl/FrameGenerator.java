/*
 * Plain stand-in for what a camera sensor sees, part of the stand-in for the camera device and the
 * CameraX library (androidx.camera.*): a camera is a device that cannot run under Robolectric on
 * the JVM, and the only CameraX served here (1.5.3) lacks the pre-1.0 CameraX statics the app calls
 * and needs Kotlin and newer lifecycle libraries. The scene is generated in code.
 */
package androidx.camera.core.impl;

import androidx.camera.core.CameraSelector;

import java.util.Random;

/**
 * Draws the scene in front of a lens: a patch of skin (shading, fine texture and lines) with
 * moles of irregular outline, one of them right where the lens points. Each lens looks at its own part
 * of the scene. The frame is exposed for the metered area, lit by the torch or flash, and carries
 * a little sensor noise, so no two frames are exactly alike.
 */
final class FrameGenerator {

    /** Side of the scene cells that each hold at most one mole, in scene units (frame height at 1x). */
    private static final float CELL = 0.5f;
    /** Skin colour at full light. */
    private static final float SKIN_R = 225f;
    private static final float SKIN_G = 172f;
    private static final float SKIN_B = 148f;
    /** Scene points each lens is centred on. */
    private static final float BACK_CENTRE_X = 0.25f;
    private static final float BACK_CENTRE_Y = 0.25f;
    private static final float FRONT_CENTRE_X = 37.25f;
    private static final float FRONT_CENTRE_Y = 11.25f;
    /** Mole colour. */
    private static final float MOLE_R = 96f;
    private static final float MOLE_G = 60f;
    private static final float MOLE_B = 44f;
    /** Mean luma (0..1) that auto exposure brings the metered area to, and the gain it may use. */
    private static final float TARGET_LUMA = 0.66f;
    private static final float MIN_GAIN = 0.8f;
    private static final float MAX_GAIN = 1.15f;

    private FrameGenerator() {
    }

    /**
     * Renders a width x height frame (ARGB pixels, row by row).
     *
     * @param zoom   zoom ratio: the frame shows 1/zoom of the scene seen at 1x, around its centre
     * @param meterX metering point (0..1 of the frame), or NaN to meter the whole frame
     * @param light  light on the scene: 1 for ambient light only, more with torch or flash
     * @param noise  source of the sensor noise
     */
    static int[] render(int width, int height, int lensFacing, float zoom, float meterX, float meterY,
                        float light, Random noise) {
        boolean front = lensFacing == CameraSelector.LENS_FACING_FRONT;
        float centreX = front ? FRONT_CENTRE_X : BACK_CENTRE_X;
        float centreY = front ? FRONT_CENTRE_Y : BACK_CENTRE_Y;
        float scale = 1f / (height * zoom);
        float originX = centreX - width / 2f * scale;
        float originY = centreY - height / 2f * scale;

        // Auto exposure meters the lit scene, so it takes back part of what the torch or flash adds.
        float gain = exposureGain(originX, originY, width * scale, height * scale, meterX, meterY, light);
        float level = gain * light;

        int[] pixels = new int[width * height];
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            float sy = originY + (y + 0.5f) * scale;
            for (int x = 0; x < width; x++) {
                float sx = originX + (x + 0.5f) * scale;
                scene(sx, sy, rgb);
                float grain = (noise.nextFloat() - 0.5f) * 6f;
                int r = clamp(rgb[0] * level + grain);
                int g = clamp(rgb[1] * level + grain);
                int b = clamp(rgb[2] * level + grain);
                pixels[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return pixels;
    }

    /**
     * The gain that brings the metered luma, lit by the given light, to the target, within the
     * gain the sensor allows. The whole frame is metered (9 x 9 samples); with a metering point,
     * the area around it (5 x 5 samples across a tenth of the frame) weighs 30%.
     */
    private static float exposureGain(float originX, float originY, float spanX, float spanY,
                                      float meterX, float meterY, float light) {
        float luma = meanLuma(originX, originY, spanX, spanY, 0f, 0f, 1f, 9);
        if (!Float.isNaN(meterX) && !Float.isNaN(meterY)) {
            float spot = meanLuma(originX, originY, spanX, spanY, meterX - 0.05f, meterY - 0.05f, 0.1f, 5);
            luma = 0.7f * luma + 0.3f * spot;
        }
        return Math.max(MIN_GAIN, Math.min(MAX_GAIN, TARGET_LUMA / (luma * light)));
    }

    /** Mean luma (0..1) of samples x samples scene points across a square of the frame. */
    private static float meanLuma(float originX, float originY, float spanX, float spanY,
                                  float fromX, float fromY, float size, int samples) {
        float step = size / (samples - 1);
        float[] rgb = new float[3];
        float sum = 0f;
        for (int j = 0; j < samples; j++) {
            for (int i = 0; i < samples; i++) {
                scene(originX + (fromX + i * step) * spanX, originY + (fromY + j * step) * spanY, rgb);
                sum += (0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2]) / 255f;
            }
        }
        return sum / (samples * samples);
    }

    /** Colour (0..255 per channel, before exposure) of the scene at scene point (sx, sy). */
    private static void scene(float sx, float sy, float[] rgb) {
        float shade = 0.86f + 0.14f * noise(sx * 2f, sy * 2f, 1);
        float texture = (noise(sx * 40f, sy * 40f, 2) - 0.5f) * 0.12f
                + (noise(sx * 160f, sy * 160f, 3) - 0.5f) * 0.08f
                + (noise(sx * 600f, sy * 600f, 11) - 0.5f) * 0.06f;
        float lines = 0.035f * (float) Math.sin((sx * 0.8f + sy * 0.6f) * 110f + 8f * noise(sx * 4f, sy * 4f, 4));
        float f = shade + texture + lines;
        float r = SKIN_R * f;
        float g = SKIN_G * f;
        float b = SKIN_B * f;

        // The cell's mole, if it has one: the cell the lens points at always does, others half the time.
        int cellX = cell(sx);
        int cellY = cell(sy);
        boolean aimed = (cellX == cell(BACK_CENTRE_X) && cellY == cell(BACK_CENTRE_Y))
                || (cellX == cell(FRONT_CENTRE_X) && cellY == cell(FRONT_CENTRE_Y));
        if (aimed || hash(cellX, cellY, 7) < 0.5f) {
            // The aimed mole sits in the middle of its cell, where the lens points.
            float moleX = CELL * (cellX + (aimed ? 0.5f : 0.3f + 0.4f * hash(cellX, cellY, 8)));
            float moleY = CELL * (cellY + (aimed ? 0.5f : 0.3f + 0.4f * hash(cellX, cellY, 9)));
            float radius = 0.03f + 0.05f * hash(cellX, cellY, 10);
            float dx = sx - moleX;
            float dy = sy - moleY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float edge = radius * (0.85f + 0.3f * noise(sx * 30f, sy * 30f, 5));
            if (distance < edge * 1.25f) {
                float t = Math.min(1f, (edge * 1.25f - distance) / (edge * 0.45f));
                t = t * t * (3f - 2f * t);
                float pigment = 0.75f + 0.5f * noise(sx * 90f, sy * 90f, 6);
                r += (MOLE_R * pigment * shade - r) * t;
                g += (MOLE_G * pigment * shade - g) * t;
                b += (MOLE_B * pigment * shade - b) * t;
            }
        }
        rgb[0] = r;
        rgb[1] = g;
        rgb[2] = b;
    }

    /** Index of the cell holding scene coordinate v. */
    private static int cell(float v) {
        return (int) Math.floor(v / CELL);
    }

    /** Smooth value noise in 0..1. */
    private static float noise(float x, float y, int seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        float fx = x - x0;
        float fy = y - y0;
        fx = fx * fx * (3f - 2f * fx);
        fy = fy * fy * (3f - 2f * fy);
        float a = hash(x0, y0, seed);
        float b = hash(x0 + 1, y0, seed);
        float c = hash(x0, y0 + 1, seed);
        float d = hash(x0 + 1, y0 + 1, seed);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    /** A value in 0..1 fixed by the lattice point and seed. */
    private static float hash(int x, int y, int seed) {
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / (float) 0x1000000;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
