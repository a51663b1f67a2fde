/*
 * Stand-in for the app's native library libmole_pacs.so (the PACS C++ code behind MolePacs's
 * native methods), which is not in the repository and, built for Android, could not load on the
 * JVM anyway. The host here is Robolectric: registering this shadow makes it instrument MolePacs,
 * so that its System.loadLibrary call does nothing and its native methods run the code below.
 * What they compute comes from the image, with OpenCV (the served JVM build): the mole is found as
 * the largest clearly darker blob of the skin, focus is the variance of the Laplacian, light is
 * the mean brightness, and hair is found by a black-hat filter and painted over.
 * The ABCD self exam's natives mark on the photo what each step looks at: the mole's outline
 * (segmentation), the part that its mirror image across its main axis does not cover (A), its
 * outline against its convex hull (B), its colours reduced to a few levels (C), and its enclosing
 * circle, with its area in pixels returned (D). Registered in robolectric.properties.
 */
package com.wellelor.device;

import com.wellelor.MolePacs;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@Implements(MolePacs.class)
public class MolePacsLibrary {

    /** Side, in pixels, the quality measures are taken at, so that they don't depend on the photo's size. */
    private static final int MEASURE_SIZE = 512;
    /** Below this Laplacian variance (at MEASURE_SIZE) the photo is out of focus. */
    private static final double MIN_FOCUS = 20;
    /** Mean brightness (0..255) above which the photo is too bright, and below which it is too dark. */
    private static final double MAX_BRIGHTNESS = 200;
    private static final double MIN_BRIGHTNESS = 60;
    /** How much darker (0..255) than the skin around it a blob must be to be a mole. */
    private static final double MIN_MOLE_CONTRAST = 25;
    /** Grey level below which a pixel is the dermatoscope's dark rim rather than skin. */
    private static final int RIM = 25;

    /**
     * Cuts the photo to the skin inside the dermatoscope's rim, then to the largest square
     * centred on the mole.
     * @return 1 if a mole was found and centred, 0 if not (the photo then stays as it was)
     */
    @Implementation
    public int LoadAndCrop(long imageMat) {
        Mat image = wrap(imageMat);
        try {
            Mat grey = grey(image);
            Mat skinMask = new Mat();
            Imgproc.threshold(grey, skinMask, RIM, 255, Imgproc.THRESH_BINARY);
            Rect skin = Imgproc.boundingRect(skinMask);
            if (skin.width == 0 || skin.height == 0) {
                return 0;
            }
            Rect mole = findMole(grey.submat(skin));
            if (mole == null) {
                image.submat(skin).clone().copyTo(image);
                return 0;
            }
            int centreX = skin.x + mole.x + mole.width / 2;
            int centreY = skin.y + mole.y + mole.height / 2;
            int half = Math.min(Math.min(centreX - skin.x, skin.x + skin.width - centreX),
                    Math.min(centreY - skin.y, skin.y + skin.height - centreY));
            if (half < 1) {
                return 0;
            }
            image.submat(new Rect(centreX - half, centreY - half, 2 * half, 2 * half)).clone().copyTo(image);
            return 1;
        } finally {
            unwrap(image);
        }
    }

    /**
     * @return the quality flags in MolePacs.getError's order: out of focus, too bright, too dark,
     * no mole to centre, the mole running off the photo's edge
     */
    @Implementation
    public boolean[] CheckQuality(long imageMat) {
        Mat image = wrap(imageMat);
        try {
            Mat grey = grey(image);
            Mat small = new Mat();
            double scale = (double) MEASURE_SIZE / Math.max(grey.cols(), grey.rows());
            Imgproc.resize(grey, small, new Size(), scale, scale, Imgproc.INTER_AREA);
            Mat laplacian = new Mat();
            Imgproc.Laplacian(small, laplacian, CvType.CV_64F);
            MatOfDouble mean = new MatOfDouble();
            MatOfDouble deviation = new MatOfDouble();
            Core.meanStdDev(laplacian, mean, deviation);
            double focus = deviation.get(0, 0)[0] * deviation.get(0, 0)[0];
            double brightness = Core.mean(small).val[0];

            Rect mole = findMole(small);
            boolean offEdge = mole != null && (mole.x <= 1 || mole.y <= 1
                    || mole.x + mole.width >= small.cols() - 1 || mole.y + mole.height >= small.rows() - 1);
            return new boolean[]{focus < MIN_FOCUS, brightness > MAX_BRIGHTNESS, brightness < MIN_BRIGHTNESS,
                    mole == null, offEdge};
        } finally {
            unwrap(image);
        }
    }

    /** Removes hair: thin dark lines found by a black-hat filter are painted over from around them. */
    @Implementation
    public void AutoEnhanceImage(long imageMat) {
        Mat image = wrap(imageMat);
        try {
            Mat grey = grey(image);
            int size = Math.max(9, Math.max(image.cols(), image.rows()) / 60) | 1;
            Mat blackHat = new Mat();
            Imgproc.morphologyEx(grey, blackHat, Imgproc.MORPH_BLACKHAT,
                    Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(size, size)));
            Mat hair = new Mat();
            Imgproc.threshold(blackHat, hair, 20, 255, Imgproc.THRESH_BINARY);
            if (Core.countNonZero(hair) > 0) {
                Photo.inpaint(image, hair, image, 3, Photo.INPAINT_TELEA);
            }
        } finally {
            unwrap(image);
        }
    }

    /** Draws the mole's outline. */
    @Implementation
    public void AutoSegmentation(long imageMat) {
        abcd(imageMat, (image, mole, mask) -> Imgproc.drawContours(image, List.of(mole), 0, new Scalar(255, 160, 0), 2));
    }

    /** A: shades in red the part of the mole its mirror image across its main axis does not cover, and draws the axis. */
    @Implementation
    public void evaluateLesionReflectionAsymmetry(long imageMat) {
        abcd(imageMat, (image, mole, mask) -> {
            org.opencv.imgproc.Moments m = Imgproc.moments(mole);
            double cx = m.m10 / m.m00, cy = m.m01 / m.m00, angle = 0.5 * Math.atan2(2 * m.mu11, m.mu20 - m.mu02);
            double cos = Math.cos(2 * angle), sin = Math.sin(2 * angle);
            // reflection across the line through the centroid at the main axis's angle
            Mat reflect = new Mat(2, 3, CvType.CV_64F);
            reflect.put(0, 0, cos, sin, cx - cos * cx - sin * cy, sin, -cos, cy - sin * cx + cos * cy);
            Mat mirrored = new Mat(), differ = new Mat();
            Imgproc.warpAffine(mask, mirrored, reflect, mask.size());
            Core.bitwise_xor(mask, mirrored, differ);
            Core.bitwise_and(differ, mask, differ);
            image.setTo(new Scalar(0, 0, 255), differ);
            double length = Math.max(image.cols(), image.rows());
            Imgproc.line(image, new org.opencv.core.Point(cx - length * Math.cos(angle), cy - length * Math.sin(angle)),
                    new org.opencv.core.Point(cx + length * Math.cos(angle), cy + length * Math.sin(angle)), new Scalar(255, 255, 255), 2);
        });
    }

    /** B: draws the mole's outline in red against its convex hull in yellow. */
    @Implementation
    public void evaluateStructuralShapeIrregularity(long imageMat) {
        abcd(imageMat, (image, mole, mask) -> {
            org.opencv.core.MatOfInt hull = new org.opencv.core.MatOfInt();
            Imgproc.convexHull(mole, hull);
            org.opencv.core.Point[] points = mole.toArray();
            org.opencv.core.Point[] hullPoints = new org.opencv.core.Point[hull.rows()];
            for (int i = 0; i < hullPoints.length; i++) hullPoints[i] = points[(int) hull.get(i, 0)[0]];
            Imgproc.drawContours(image, List.of(new MatOfPoint(hullPoints)), 0, new Scalar(0, 255, 255), 2);
            Imgproc.drawContours(image, List.of(mole), 0, new Scalar(0, 0, 255), 2);
        });
    }

    /** C: reduces the colours inside the mole to four levels per channel. */
    @Implementation
    public void evaluateColorAsymmetry(long imageMat) {
        abcd(imageMat, (image, mole, mask) -> {
            Mat levels = new Mat();
            image.convertTo(levels, -1, 1 / 64.0, -0.5);
            levels.convertTo(levels, -1, 64, 32);
            levels.copyTo(image, mask);
        });
    }

    /** D: draws the mole's enclosing circle. @return the mole's area in pixels, 0 without a mole */
    @Implementation
    public double getLesionSize(long imageMat) {
        double[] area = {0};
        abcd(imageMat, (image, mole, mask) -> {
            org.opencv.core.Point centre = new org.opencv.core.Point();
            float[] radius = new float[1];
            Imgproc.minEnclosingCircle(new org.opencv.core.MatOfPoint2f(mole.toArray()), centre, radius);
            Imgproc.circle(image, centre, Math.round(radius[0]), new Scalar(0, 200, 0), 2);
            area[0] = Imgproc.contourArea(mole);
        });
        return area[0];
    }

    private interface Marking {
        void mark(Mat image, MatOfPoint mole, Mat mask);
    }

    /** Finds the mole on the photo and lets the step mark it; a photo without a mole stays as it was. */
    private static void abcd(long imageMat, Marking marking) {
        Mat image = wrap(imageMat);
        try {
            MatOfPoint mole = moleOutline(grey(image));
            if (mole == null) return;
            Mat mask = Mat.zeros(image.size(), CvType.CV_8UC1);
            Imgproc.drawContours(mask, List.of(mole), 0, new Scalar(255), -1);
            marking.mark(image, mole, mask);
        } finally {
            unwrap(image);
        }
    }

    /**
     * The bounds of the largest blob that is clearly darker than the skin around it (Otsu's
     * threshold of the smoothed grey image), or null when there is none.
     */
    private static Rect findMole(Mat grey) {
        MatOfPoint largest = moleOutline(grey);
        return largest == null ? null : Imgproc.boundingRect(largest);
    }

    /** The outline of that blob, or null. */
    private static MatOfPoint moleOutline(Mat grey) {
        Mat smooth = new Mat();
        Imgproc.GaussianBlur(grey, smooth, new Size(0, 0), Math.max(1, Math.min(grey.cols(), grey.rows()) / 100.0));
        Mat dark = new Mat();
        Imgproc.threshold(smooth, dark, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(dark.clone(), contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint largest = null;
        for (MatOfPoint contour : contours) {
            if (largest == null || Imgproc.contourArea(contour) > Imgproc.contourArea(largest)) {
                largest = contour;
            }
        }
        if (largest == null || Imgproc.contourArea(largest) < grey.total() * 0.001) {
            return null;
        }
        Mat blob = Mat.zeros(grey.size(), grey.type());
        List<MatOfPoint> only = new ArrayList<>();
        only.add(largest);
        Imgproc.drawContours(blob, only, 0, new Scalar(255), -1);
        Mat around = new Mat();
        Core.bitwise_not(blob, around);
        if (Core.mean(smooth, around).val[0] - Core.mean(smooth, blob).val[0] < MIN_MOLE_CONTRAST) {
            return null;
        }
        return largest;
    }

    private static Mat grey(Mat bgr) {
        Mat grey = new Mat();
        Imgproc.cvtColor(bgr, grey, Imgproc.COLOR_BGR2GRAY);
        return grey;
    }

    /**
     * A Java handle on the caller's Mat (the native code gets its address). unwrap must follow, so
     * that collecting the handle does not free the caller's Mat.
     */
    private static Mat wrap(long address) {
        return new Mat(address);
    }

    private static void unwrap(Mat handle) {
        try {
            Field nativeObj = Mat.class.getField("nativeObj");
            nativeObj.setAccessible(true);
            nativeObj.setLong(handle, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
