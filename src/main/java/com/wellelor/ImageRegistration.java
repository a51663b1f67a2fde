/*
 * Aligns a list of images against the first one through the native "image_registration" library,
 * passing OpenCV RGB Mats by their native address. The constructor starts RegisterImagesTask at
 * once on thumbnails. Each image adds one three-value entry in list order: the reference gets
 * zeros and later images get the native result, whose third value is a rotation in radians. If no
 * entry has a component above 0.01, the task clears the list and retries with full-size images
 * from the database. Readers use getRotation and getRegistration, which return zeros for entries
 * that are not filled yet.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageRegistration {

    /**
     * Written from the background thread while the UI thread may read it, hence the synchronized
     * list; index i matches imageList position i.
     */
    private List<double[]> registration;

    public ImageRegistration(Activity context, List<Image> imageList) {

        registration = Collections.synchronizedList(new ArrayList<double[]>());

        RegisterImagesTask registerImagesTask = new RegisterImagesTask(context, imageList, false);
        registerImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static {
        // Loaded once with the class, before either native method can be called.
        System.loadLibrary("image_registration");
    }

    /**
     * Converts the bitmap to a 4-channel Mat and then to 3-channel RGB, releasing the 4-channel
     * intermediate.
     */
    private Mat bitmapToMat(Bitmap bitmap) {
        Mat mat = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8UC4);
        Mat image = new Mat();
        org.opencv.android.Utils.bitmapToMat(bitmap, mat, false);
        Imgproc.cvtColor(mat, image, Imgproc.COLOR_RGBA2RGB, 3);
        mat.release();
        return image;
    }

    public void setReferenceImage(Bitmap bitmap) {
        Mat image = bitmapToMat(bitmap);
        SetReferenceImage(image.getNativeObjAddr());
        // The reference gets an all-zero entry so that indices keep matching the image list.
        registration.add(new double[] {0, 0, 0});
    }

    public void registerImage(Bitmap bitmap) {
        Mat image = bitmapToMat(bitmap);
        double[] transform = RegisterImage(image.getNativeObjAddr());
        image.release();
        registration.add(transform);
    }

    /**
     * Iterating a synchronized list needs the explicit lock; for example, a stored 0.5236 rad
     * becomes about 30.0 degrees.
     */
    public List<Float> getRotation() {

        List<Float> rotation = new ArrayList<>();

        synchronized (registration) {
            for (double[] transform : registration) {
                rotation.add( (float)Math.toDegrees(transform[2]));
            }
        }

        return rotation;
    }

    // rotation is in radians
    public double[] getRegistration(int index) {
        synchronized (registration) {
            // Indices not yet registered give zeros, so callers reading before the task ends see
            // no transform.
            if (registration.size() > index) {
                return registration.get(index);
            }
            else {
                return new double[]{0, 0, 0};
            }
        }
    }

    public native double[] RegisterImage(long addr);
    public native void SetReferenceImage(long addr);

    private class RegisterImagesTask extends AsyncTask<Void, Void, Boolean> {
        private Activity context;
        private List<Image> imageList;
        private boolean registerFullsize;
        public RegisterImagesTask (Activity context, List<Image> imageList, boolean registerFullsize)
        {
            this.context = context;
            this.imageList = imageList;
            this.registerFullsize = registerFullsize;
        }

        @Override
        protected void onPreExecute() {

            // Shows the progress indicator on the activity's swipeRefreshLayout while registration
            // runs.
            HttpRequest.showProgress(context.findViewById(R.id.swipeRefreshLayout), true);

        }

        @Override
        protected Boolean doInBackground(Void ... params){

            for (int i = 0; i < imageList.size(); ++i) {
                Bitmap bitmap = null;
                if(!registerFullsize) {
                    Image image = imageList.get(i);
                    if (image.getThumbnail() != null&&image.getThumbnail().length > 0)
                        bitmap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
                }
                else{
                    // The full-size pass reloads each record by ssid; for example, a 2048x1536
                    // image with a 512 limit is scaled to 512x384.
                    Image image = ImageDatabaseHandler.getInstance(context).getImage(imageList.get(i).getSsid());
                    if (image != null && image.getFullsize() != null && image.getFullsize().length > 0){
                        bitmap = BitmapFactory.decodeByteArray(image.getFullsize(), 0, image.getFullsize().length);
                        int width = context.getResources().getInteger(R.integer.image_size_registration);
                        if(bitmap != null && bitmap.getWidth() > width)
                            bitmap= Bitmap.createScaledBitmap(bitmap,width,(int)(1.0f*width*bitmap.getHeight()/bitmap.getWidth()), true);
                    }
                }
                // The first decodable image becomes the reference; if the first one fails to
                // decode, it gets a zero entry and no reference is set here.
                if (i == 0 && bitmap != null) {
                    setReferenceImage(bitmap);
                }
                else {
                    if(bitmap != null)
                        registerImage(bitmap);
                    else
                        registration.add(new double[]{0, 0, 0});
                }

            }
            // Succeeds if any entry has a component above 0.01 in magnitude; every near-zero entry
            // after the first is logged with the reference and registered ssid and uuid.
            boolean completed = false;
            for(int i = 0; i<registration.size(); i++){
                double[] reg = registration.get(i);
                if(!(Math.abs(reg[0]) > 0.01) && !(Math.abs(reg[1]) > 0.01) && !(Math.abs(reg[2]) > 0.01)) {
                    if(i > 0) {
                        String imageType = registerFullsize ?"fullsize" : "thumbnail";
                        ParseUtils.log(context, "image registration failed on size:"+imageType, ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, -1, "-1", "failure", ParseUtils.Level.warning);
                        ParseUtils.log(context, "reference image for the failed registration task", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, imageList.get(0).getSsid(), imageList.get(0).getUuid());
                        ParseUtils.log(context, "registered image for the failed registration task", ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, imageList.get(i).getSsid(), imageList.get(i).getUuid());
                    }
                } else {
                    completed = true;
                }
            }
            return completed;
        }

        @Override
        protected void onPostExecute(Boolean completed) {
            HttpRequest.showProgress(context.findViewById(R.id.swipeRefreshLayout),false);
            // A failed thumbnail pass starts over on a new list with full-size images; otherwise a
            // WoundActivity caller is told to show the rotation.
            if(!registerFullsize && !completed){
                registration = Collections.synchronizedList(new ArrayList<double[]>());
                RegisterImagesTask registerImagesTask = new RegisterImagesTask(context, imageList, true);
                registerImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else if(context instanceof WoundActivity)
                ((WoundActivity) context).showRotation();
        }
    }

}
