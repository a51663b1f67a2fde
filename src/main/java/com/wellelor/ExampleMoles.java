package com.wellelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.List;

/**
 * Example pictures for the steps of the ABCD self exam: for each step, moles that look normal and
 * moles that show the warning sign (A asymmetry, B irregular border, C several colours, D large
 * diameter). The pictures are drawn, and every call hands out new bitmaps, because the caller
 * recycles them when the examples are hidden.
 */
class ExampleMoles {

    private static final int EXAMPLES = 3;
    private static final int SKIN = Color.rgb(233, 196, 170);
    private static final int BROWN = Color.rgb(120, 72, 40);

    /**
     * @param context context for the thumbnail size
     * @param step    ABCD step 'A' to 'D'
     * @return two lists, the normal examples first and the abnormal ones second; an empty list for
     * any other step
     */
    static List<List<Bitmap>> getExamples(Context context, char step) {
        List<List<Bitmap>> examples = new ArrayList<>();
        if (step < 'A' || step > 'D')
            return examples;

        int size = (int) context.getResources().getDimension(R.dimen.thumbnail_size);
        List<Bitmap> normal = new ArrayList<>();
        List<Bitmap> abnormal = new ArrayList<>();
        for (int i = 0; i < EXAMPLES; i++) {
            normal.add(drawMole(size, step, false, i));
            abnormal.add(drawMole(size, step, true, i));
        }
        examples.add(normal);
        examples.add(abnormal);
        return examples;
    }

    /**
     * Draws one mole on skin. Normal moles are small, round, evenly brown and smooth. An abnormal
     * example differs from that only in the feature of the given step.
     *
     * @param variant index of the example, which varies its shape and shade a little
     */
    private static Bitmap drawMole(int size, char step, boolean abnormal, int variant) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(SKIN);

        float center = size / 2f;
        // Normal moles fill about half of the picture, a large one nearly all of it.
        float radius = size * (step == 'D' && abnormal ? 0.44f : 0.22f + 0.02f * variant);
        float stretch = step == 'A' && abnormal ? 0.45f + 0.1f * variant : 0.08f * variant;
        // Waves along the outline: a few gentle ones for a smooth border, many deep ones for a
        // ragged border.
        int waves = step == 'B' && abnormal ? 9 + 2 * variant : 3;
        float depth = step == 'B' && abnormal ? 0.18f : 0.03f;

        Path path = new Path();
        int points = 120;
        for (int p = 0; p <= points; p++) {
            double angle = 2 * Math.PI * p / points;
            double r = radius * (1 + depth * Math.sin(waves * angle + variant));
            // An asymmetric mole bulges on one side only.
            if (stretch > 0)
                r *= 1 + stretch * Math.max(0, Math.cos(angle - variant));
            float x = (float) (center + r * Math.cos(angle));
            float y = (float) (center + r * Math.sin(angle) * (1 - 0.05f * variant));
            if (p == 0)
                path.moveTo(x, y);
            else
                path.lineTo(x, y);
        }
        path.close();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int shade = shade(BROWN, 1 - 0.12f * variant);
        if (step == 'C' && abnormal) {
            // Several colours: black, dark brown, red and blue-grey areas.
            paint.setShader(new RadialGradient(center + radius / 3, center - radius / 4, radius * 1.4f,
                    new int[]{Color.rgb(30, 20, 20), shade, Color.rgb(170, 60, 60), Color.rgb(90, 100, 120)},
                    null, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(shade);
        }
        canvas.drawPath(path, paint);
        return bitmap;
    }

    private static int shade(int color, float factor) {
        return Color.rgb((int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }
}
