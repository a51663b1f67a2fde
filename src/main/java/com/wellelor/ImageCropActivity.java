/*
 * Loads one stored image record, chosen by the ssid, uuid and type extras, from one of two
 * database handlers and shows its full-size bytes in a crop view. The "next" action runs
 * ImageCropTask, which cuts the chosen frame out of the bitmap, writes a full-size file and a
 * square thumbnail file, and passes both paths to a CameraTask upload. The cropping math depends
 * on maxWidthImage, which is set in the first pre-draw pass, so cropping only works after layout.
 * onPause recycles the bitmap unless a crop task is still running, and onRestart closes the
 * activity. The retake action starts a DeleteListener task and reopens CameraActivity.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.isseiaoki.simplecropview.CropImageView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Activity allowing the user to crop an image that was taken.
 */
public class ImageCropActivity extends BaseActivity {
    /**
     * Holds the decoded full-size image at first; the crop task later replaces it with the cropped
     * bitmap and then with the thumbnail.
     */
    private Bitmap bitmap;
    /**
     * Set to the view width minus two crop handle sizes on first pre-draw; the crop task divides
     * by it to get the bitmap scale.
     */
    private int maxWidthImage;
    private int maxHeightImage;

    /**
     * Optional file path passed in; if set, the crop task decodes from it, and the task then
     * replaces it with the new full-size file path.
     */
    private String path;
    private String pathThumbnail;
    /**
     * Ordinal of GalleryImage.Type, or -1 when the extra is absent.
     */
    private int type;
    private ImageCropTask imageCropTask;
    private CropImageView imageView;
    private SyncEntity image;

    /**
     * Captured when the crop task starts, so it stays null until "next" is chosen.
     */
    private RectF cropRect;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        NavigationMenu.setContext(this);

        path = getIntent().getStringExtra(getResources().getString(R.string.intent_fullsize));
        int ssid = getIntent().getIntExtra(getString(R.string.ssid), -1);
        String uuid = getIntent().getStringExtra(getString(R.string.uuid));
        type = getIntent().getIntExtra(getString(R.string.type), -1);
            // MICROIMAGE and CLINICAL records are read through ImageDatabaseHandler and
            // BODY_PART_IMAGE through BodyPartDatabaseHandler; any other type leaves image null.
            if(type == GalleryImage.Type.MICROIMAGE.ordinal() || type == GalleryImage.Type.CLINICAL.ordinal()) {
                Image img = new Image();
                img.setSsid(ssid);
                img.setUuid(uuid);
                image = ImageDatabaseHandler.getInstance(this).getImage(img);
            } else if(type == GalleryImage.Type.BODY_PART_IMAGE.ordinal()) {
                BodyPartImage bodyPartImage = new BodyPartImage();
                bodyPartImage.setSsid(ssid);
                bodyPartImage.setUuid(uuid);
                image = BodyPartDatabaseHandler.getInstance(this).getImage(bodyPartImage);
            }


        // A missing record or type closes the activity before any bitmap is decoded.
        if(image == null || type == -1) {
            finish();
            return;
        }

        byte[] bytes = new byte[0];
        if (type == GalleryImage.Type.MICROIMAGE.ordinal() || type == GalleryImage.Type.CLINICAL.ordinal())
            bytes = ((Image)image).getFullsize();
        else if (type == GalleryImage.Type.BODY_PART_IMAGE.ordinal())
            bytes = ((BodyPartImage)image).getFullsize();

        // Returns null when the bytes cannot be decoded, for example an empty array, which is
        // handled just below.
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        if(bitmap == null) {
            finish();
            return;
        }
        imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(bitmap);


        // Measured sizes exist only after layout, so the limits and crop mode are set in the first
        // pre-draw pass, and the listener removes itself so it runs once.
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // For example, a measured width of 1080 px with a 24 px handle gives 1080 - 48 =
                // 1032.
                maxWidthImage = imageView.getMeasuredWidth() - (int) getResources().getDimension(R.dimen.crop_handle_size)*2;
                maxHeightImage = imageView.getMeasuredHeight() - (int) getResources().getDimension(R.dimen.crop_handle_size)*2;
                imageView.setMinFrameSizeInPx((int) getResources().getDimension(R.dimen.min_width_image));
                // Image records (micro and clinical) are cropped to a square, and body part images
                // are cropped freely.
                if (image instanceof Image)
                    imageView.setCropMode(CropImageView.CropMode.SQUARE);
                else
                    imageView.setCropMode(CropImageView.CropMode.FREE);
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running crop task still uses the bitmap, so it is left in place until the task ends.
        if (imageCropTask != null && imageCropTask.getStatus() != AsyncTask.Status.FINISHED)
            return;
        // The view is cleared before recycling so it never draws a recycled bitmap.
        imageView.setImageBitmap(null);
        if(bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        bitmap = null;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Coming back to this activity after it was stopped closes it, since onPause may already
        // have recycled the bitmap.
        finish();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        System.gc();
    }

    /**
     * Called when the options menu for the view is created.
     *
     * @param menu An android.view.Menu object.
     * @return The result of the superclass implementation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.image_crop, menu);

        // Retaking is only offered when the caller allows it
        menu.findItem(R.id.action_retake).setVisible(getIntent().getBooleanExtra(getResources().getString(R.string.intent_allow_retake), true));

        // Both action icons are tinted through NavigationMenu after inflation.
        NavigationMenu.tint(menu,R.id.action_retake);
        NavigationMenu.tint(menu, R.id.action_next);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when an item on the options menu is selected.
     *
     * @param item An android.view.MenuItem object.
     * @return The action's boolean return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.action_next:
                // The progress bar replaces the icon while the crop task runs on the thread pool.
                item.setActionView(findViewById(R.id.progressBar));
                imageCropTask = new ImageCropTask();
                imageCropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.action_retake:
                // Retaking is ignored once a crop task has been created.
                if (imageCropTask == null) {
                    Intent intent = new Intent(this, CameraActivity.class);
                    intent.putExtra(getString(R.string.image_type), type);
                    // A delete request for the current record goes out first; body part images
                    // also pass site, facing and side so the camera reopens for the same location.
                    if (image instanceof Image)
                        HttpRequest.connectServer(this, new DeleteListener(this, (Image)image).new DeleteTask());
                    else if (image instanceof BodyPartImage) {
                        HttpRequest.connectServer(this, new DeleteListener(this, (BodyPartImage) image).new DeleteTask());
                        intent.putExtra(getString(R.string.body_site), ((BodyPartImage) image).getBody_site());
                        intent.putExtra(getString(R.string.facing), ((BodyPartImage) image).getFacing());
                        intent.putExtra(getString(R.string.body_side), ((BodyPartImage) image).getBody_side());
                    }
                    startActivity(intent);
                    finish();

                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Null until a crop task starts; holds the frame as it was when cropping began.
     */
    public RectF getCropRect() {
        return cropRect;
    }


    /**
     * Reloads the current record from its matching handler, using the record itself as the lookup
     * key.
     */
    @Override
    protected void updateContent() {
        if (image instanceof Image)
            image = ImageDatabaseHandler.getInstance(this).getImage((Image)image);
        else if (image instanceof BodyPartImage)
            image = BodyPartDatabaseHandler.getInstance(this).getImage((BodyPartImage)image);
    }


    /**
     * onPreExecute freezes the crop view on the UI thread, doInBackground writes the files, and
     * onPostExecute starts the upload only if the writes succeeded.
     */
    private class ImageCropTask extends AsyncTask<Void, Void, Boolean> {
        private int imageViewWidth;
        @Override
        protected void onPreExecute() {
            cropRect = imageView.getActualCropRect();
            imageView.setCropEnabled(false);
            // Drawing on a copy keeps the original bitmap uncut for the background crop: the frame
            // is outlined in white, then everything outside it is greyed by clipping to the
            // difference.
            Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            paint.setStrokeWidth(getResources().getDimension(R.dimen.crop_stroke_size));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(cropRect,paint);
            canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
            canvas.drawColor(ContextCompat.getColor(ImageCropActivity.this, R.color.greyTransparent));
            imageView.setImageBitmap(mutableBitmap);
            imageViewWidth = imageView.getWidth();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            final Activity context = ImageCropActivity.this;
            String imageURL = "";

            try {
                if (image instanceof Image)
                    imageURL = ((Image)image).getImage();
                else if (image instanceof BodyPartImage)
                    imageURL = ((BodyPartImage)image).getImage();
                // The source is the file path when given; otherwise, if the width and height
                // limits differ and the record has a URL, it is downloaded from BASE_URL at
                // max_width_image, keeping the decoded bitmap if the download returns null.
                if(path != null) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
                else if (maxWidthImage != maxHeightImage && imageURL != null && !imageURL.isEmpty()){
                    Bitmap bitmapTemp = HttpRequest.getImage(context, WelleLorApplication.BASE_URL + imageURL, getResources().getDimension(R.dimen.max_width_image));
                    if(bitmapTemp != null)
                        bitmap = bitmapTemp;
                }

                // Both files come from CameraActivity.createImageFile, with the thumbnail flag set
                // true and then false, and the first character of each absolute path is dropped.
                pathThumbnail = CameraActivity.createImageFile(context, type, true).getAbsolutePath().substring(1);
                path = CameraActivity.createImageFile(context, type, false).getAbsolutePath().substring(1);

                // The horizontal factor is used for both axes; for example, a bitmap width of 2064
                // with maxWidthImage 1032 gives a scale of 2, so a frame at (100, 50) sized
                // 400x300 becomes x 200, y 100, 800x600.
                float scale = bitmap.getWidth()*1.0f/(float) maxWidthImage;
                int width = (int) (cropRect.width()*scale);
                int height = (int)(cropRect.height()*scale);
                int x = (int) (cropRect.left*scale);
                int y = (int) (cropRect.top*scale);
                // Clamps the region to the bitmap edges so createBitmap gets a valid region; for
                // example, x 200 with width 1900 on a 2064 px bitmap gives width 1864.
                if (x + width > bitmap.getWidth())
                    width = bitmap.getWidth() - x;
                if (y + height > bitmap.getHeight())
                    height = bitmap.getHeight()-y;
                bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);

                // The full crop is saved first, then replaced by a square thumbnail
                // sync_width_thumbnail px on each side, written as JPEG at quality 80; the stream
                // is closed in finally even if compression throws.
                ImageUtils.saveBitmap(path, bitmap);
                FileOutputStream outputStream = new FileOutputStream(pathThumbnail);
                try {
                bitmap = Bitmap.createScaledBitmap(bitmap, getResources().getInteger(R.integer.sync_width_thumbnail),
                                                            getResources().getInteger(R.integer.sync_width_thumbnail), true);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                } finally {
                    outputStream.close();
                }
                bitmap.recycle();

            } catch (OutOfMemoryError|IOException e) {
                // Memory and IO failures are logged by kind, then a storage error toast is shown
                // and the activity is finished on the UI thread; returning false stops any upload.
                if(e instanceof OutOfMemoryError)
                    ParseUtils.log(context,(OutOfMemoryError)e, this.getClass(), "caught OutOfMemoryError at doInBackground in ImageCropTask. Error is: "+e.getLocalizedMessage(), Integer.valueOf(-1), "", ParseUtils.ActionType.none,
                            SyncEntity.Type.OTHER, "", "", "failure", ParseUtils.Level.warning);
                else
                    ParseUtils.log(context,(Exception)e, this.getClass(), "caught IOException while executing background threadin ImageCropTask in ImageCropActivity: "+e.getMessage(), Integer.valueOf(-1),"", ParseUtils.ActionType.none,
                            SyncEntity.Type.OTHER,"", imageURL);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, getString(R.string.error_storage), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            //Send request to server
            if(result && image instanceof Image)
                HttpRequest.connectServer(ImageCropActivity.this, new CameraTask(ImageCropActivity.this, (Image)image, path, pathThumbnail), AsyncTask.THREAD_POOL_EXECUTOR);
            else if(result && image instanceof BodyPartImage) {
                // Body part uploads also carry the total_body_2 flag from shared preferences,
                // which defaults to false.
                boolean totalBody = getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE).getBoolean(getString(R.string.total_body_2),false);
                HttpRequest.connectServer(ImageCropActivity.this, new CameraTask(ImageCropActivity.this, (BodyPartImage)image, path, pathThumbnail, totalBody), AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

     /**
      * Reports RESULT_OK to the caller and closes the activity.
      */
     void finishCropping(){
        setResult(RESULT_OK);
        finish();
    }

}
