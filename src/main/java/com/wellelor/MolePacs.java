package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/*
* This class is a link between Java and PACS c++ code (done using JNI - Java Native Interface)
*/

public class MolePacs {

    /**
     * Set only by enhance() for micro images; getError() needs that call first.
     */
    private boolean[] quality;
    /**
     * Set only by applyABCD('D').
     */
    private double lesionSize;
    /**
     * Created once and shared by all instances.
     */
    private static Typeface type;

    static {
        //initialize open cv
        if (!OpenCVLoader.initDebug()) {
            // The OpenCV library is loaded directly when initDebug() fails.
            System.loadLibrary("opencv_java3");
        }
        System.loadLibrary("mole_pacs");
    }

    /**
     * utility method to create a matrix of image pixels
     * @param bitmap input image
     * @return matrix with image pixels
     * @throws CvException
     */
    private Mat bitmapToMat(Bitmap bitmap) throws CvException {
        Mat imageMat = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4); //8UC4 --> unsigned char with 4 channels (i.e., 8 bits per channel)
        Mat bgrMat = new Mat();
        try {
            //insert bitmap pixels into a Mat of pixels
            org.opencv.android.Utils.bitmapToMat(bitmap, imageMat, false);
            //change colour channels of the image
            Imgproc.cvtColor(imageMat, bgrMat, Imgproc.COLOR_RGBA2BGR, 3);
        } catch (CvException e) {
            // Rethrown with the first line number from this class, or with an empty message when
            // none is found.
            throw new CvException(getCvExceptionMessage(e));
        } finally {
            imageMat.release();
        }
        return bgrMat;
    }

    /**
     * utility method to change matrix of image pixels to bitmap data
     * @param mat input pixel matrix
     * @return image in bitmap format
     * @throws CvException
     */
    private Bitmap matToBitmap(Mat mat) throws CvException {
        Bitmap bitmap = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        try {
            // The conversion is done in place, so the caller's Mat ends up RGBA.
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGBA, 4);
            org.opencv.android.Utils.matToBitmap(mat, bitmap);
        }catch (CvException e) {
            throw new CvException(getCvExceptionMessage(e));
        }
        return bitmap;
    }

    /**
     * get the error thrown by opencv
     * @param e opencv exception
     * @return the error details
     */
    private String getCvExceptionMessage(CvException e){
        if(e != null && e.getMessage() != null){
            for (StackTraceElement ste : e.getStackTrace()) {
                if (ste.getClassName().equals(this.getClass().getName())) {
                    return e.getMessage() + " " + ste.getLineNumber() + " " + getClass();
                }
            }
        }
        return "";
    }

    /**
     * Enhances the image selected in the gallery
     * @param bitmap image selected by the user
     * @param imageType type of image (clinical or reflective)
     * @param autoCorrection performs the enhancement, i.e., hair detection and removal
     * @return enhanced image in Bitmap format
     * @throws CvException
     */
    public Bitmap enhance(Bitmap bitmap, int imageType, boolean autoCorrection) throws CvException {
        boolean isMicroImage = imageType == GalleryImage.Type.MICROIMAGE.ordinal();

        Mat image = bitmapToMat(bitmap);
        // The input bitmap is recycled right after copying, so callers must not draw it again.
        bitmap.recycle();

        // The native calls edit the pixels in place through this address.
        long imageAddress = image.getNativeObjAddr();

        // Cropping runs before the quality check, so the check sees only the cropped skin.
        if(isMicroImage)
        {
            //center mole using threshold and crop the skin
            LoadAndCrop(imageAddress);
            //check quality of blurred image
            quality = CheckQuality(imageAddress);
        }
        if(autoCorrection){
            AutoEnhanceImage(imageAddress);
        }
        try {
            return matToBitmap(image);
        } finally {
            image.release();
        }
    }

    /**
     * Returns the image quality details to the user
     * @param activityContext activity context which accesses the string contants
     * @return the quality errors
     */
    public String getError(Activity activityContext)
    {
        // Index order must match the flags returned by CheckQuality. The last two share a message,
        // and contains() keeps it from repeating.
        int[] errorResources = {R.string.error_image_focus,
                R.string.error_image_bright,
                R.string.error_image_dark,
                R.string.error_image_crop,
                R.string.error_image_crop};

        String qualityError = "";
        for(int i =0; i < errorResources.length;++i){
            if(quality[i] && !qualityError.contains(activityContext.getString(errorResources[i])))
                qualityError += activityContext.getString(errorResources[i]) + " " + activityContext.getString(R.string.and) + " ";

        }

        if(qualityError.isEmpty()){
            // Null means no quality flag was set.
            return null;
        }
        else {
            // Cuts the trailing "and" plus one space, then trims. With a 3-letter "and", 4
            // characters are removed.
            qualityError = qualityError.substring(0, qualityError.length() - (activityContext.getString(R.string.and).length() + 1)).trim();
        }

        return String.format(activityContext.getString(R.string.error_image_quality), qualityError);
    }

    /**
     * Applies mole segmentation in the background
     * @param bitmap an enhanced image
     * @return segmented mole in Bitmap
     * @throws CvException
     */
    public Bitmap segment(Bitmap bitmap) throws CvException {
        Mat image = bitmapToMat(bitmap);
        long imageAddress = image.getNativeObjAddr();
        AutoSegmentation(imageAddress);
        try {
            return matToBitmap(image);
        } finally {
            image.release();
        }
    }

    /**
     * Applies the segmentation information while creating the ABCD images
     * @param bitmap segmented image
     * @param abcd ABCD letters
     * @return evaluated ABCDs
     * @throws CvException
     */
    public Bitmap applyABCD(Bitmap bitmap, char abcd) throws CvException {

        Mat image = bitmapToMat(bitmap);

        long imageAddress = image.getNativeObjAddr();

        // Any other letter returns the image after only the colour round trip.
        if(abcd == 'A'){
            evaluateLesionReflectionAsymmetry(imageAddress);
        }else if(abcd == 'B'){
            evaluateStructuralShapeIrregularity(imageAddress);
        }else if(abcd == 'C'){
            evaluateColorAsymmetry(imageAddress);
        }else if(abcd == 'D'){
            lesionSize = getLesionSize(imageAddress);
        }
        try {
            return matToBitmap(image);
        } finally {
            image.release();
        }
    }

    /**
     * Returns the lesion size
     * @return lesion size in pixels * pixels
     */
    public double getLesionSize() { return lesionSize; }

    /**
     * Enhance the image object
     * @param imageMat image rep in Mat
     */
    public native void AutoEnhanceImage(long imageMat);

    /**
     *  quality check, i.e., check focus and lighting
     * @param imageMat image rep in Mat class
     * @return quality details
     */
    public native boolean[] CheckQuality(long imageMat);

    /**
     * Centers the mole and crops the skin
     */
    public native int LoadAndCrop(long imageMat);

    /**
     * automated mole segmentation
     */
    public native void AutoSegmentation(long imageMat);

    /**
     * calculates the lesion size
     */
    public native double getLesionSize(long imageMat);

    /**
     * creates the asymmetry image (A of ABCD)
     * @param imageMat original image
     */
    public native void evaluateLesionReflectionAsymmetry(long imageMat);

    /**
     * creates the shape irregularity image (B of ABCD)
     * @param imageMat original image
     */
    public native void evaluateStructuralShapeIrregularity(long imageMat);

    /**
     * creates the color variegation image (C of ABCD)
     * @param imageMat original image
     */
    public native void evaluateColorAsymmetry(long imageMat);

    public static Typeface getTypeface(Context context){
        if(type == null){
            // The application context keeps this static cache from holding an activity.
            type = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Symbola.ttf");
        }
        return type;
    }
}
