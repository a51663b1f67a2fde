/*
 * Static image helpers for the app's photo pipeline: naming new image files by type, turning image
 * files into scaled encoded bytes, rotating and resizing files in place, cutting circular avatars,
 * compressing by lowering quality in steps, loading full-size images with a background download
 * fallback, and making the camera screen's capture button draggable. rotateImage and resizeBitmap
 * rewrite files through saveBitmap, which goes through compressImage, so both leave a JPEG at the
 * original path. getImageFullsizeBitmap returns a thumbnail at once and starts an ImageViewTask to
 * fetch the full image, so the caller only gets the better copy later, through that task.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * Create the temporary file used for storing camera images.
     *
     * @param context activity context
     * @param type    type of GalleryImage parameter
     * @return the created file, or null if it could not be created
     */
    public static File createImageFile(Context context, int type, boolean thumbnail) {
        File storageDir;
        try {
            String suffix = ".jpg";
            // The name is the date, an optional thumbnail tag, then a label for the type;
            // createTempFile puts a unique number between prefix and suffix, so repeated calls
            // with the same type get distinct files.
            String prefix = DateUtil.getDate(0) + "_";
            if (thumbnail)
                prefix += context.getString(R.string.thumbnail) + "_";
            // Types not matched below add no label, leaving only the date and any thumbnail tag;
            // annotations and signatures become PNG, and every other type keeps .jpg.
            if (type == GalleryImage.Type.PROFILE_DOCTOR.ordinal() || type == GalleryImage.Type.PROFILE_PATIENT.ordinal())
                prefix += context.getString(R.string.profile_picture);
            else if (type == GalleryImage.Type.ANNOTATION.ordinal()) {
                prefix += context.getString(R.string.annotation_image);
                suffix = ".png";
            } else if (type == GalleryImage.Type.SIGNATURE.ordinal()) {
                prefix += context.getString(R.string.consent_signature);
                suffix = ".png";
            } else if (type == GalleryImage.Type.BODY_PART_IMAGE.ordinal())
                prefix += context.getString(R.string.body_part_image);
            else if (type == GalleryImage.Type.PATHOLOGY.ordinal())
                prefix += context.getString(R.string.diagnosis_attachment);
            else if (type == GalleryImage.Type.INSURANCE_CARD_FRONT.ordinal())
                prefix += context.getString(R.string.insurance_card_front);
            else if (type == GalleryImage.Type.INSURANCE_CARD_BACK.ordinal())
                prefix += context.getString(R.string.insurance_card_back);
            else if (type == GalleryImage.Type.SECONDARY_CARD_FRONT.ordinal())
                prefix += context.getString(R.string.secondary_card_front);
            else if (type == GalleryImage.Type.SECONDARY_CARD_BACK.ordinal())
                prefix += context.getString(R.string.secondary_card_back);
            // Files go in the app's private internal storage.
            storageDir = context.getFilesDir();
            return File.createTempFile(prefix, suffix, storageDir);
        } catch (IOException e) {
            // On failure the error is logged and shown to the user, and the null return tells the
            // caller that no file exists.
            ParseUtils.log(context, e, context.getClass(), "IOException at createImageFile in ImageUtils: " + e.getMessage(), -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
            Toast.makeText(context, R.string.error_storage, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Scale the image at the given path and encode it.
     *
     * @param photoPath intended image path
     * @param maxWidth  target height in pixels
     * @return byte array of the new image
     */
    public static byte[] getImageBytes(Context context, String photoPath, int maxWidth) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // This first pass only reads the header into outWidth and outHeight, without allocating
        // pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, bmOptions);
        int photoHeight = bmOptions.outHeight;
        int photoWidth = bmOptions.outWidth;

        // Determine how much to scale down the image
        float ratio = 1.0f * photoWidth / photoHeight;
        int targetH = maxWidth;
        // maxWidth sets the output height and the width follows the aspect ratio: a 3000x4000
        // photo with maxWidth 1000 gives ratio 0.75, so the output is 750x1000.
        int targetW = (int) (ratio * targetH);

        // Decode the image file into a bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // Coarse subsampling before the exact scale keeps memory down: 4000 / 1000 gives 4; the
        // decoder rounds to a power of two and treats 0 (a photo shorter than the target) as 1.
        bmOptions.inSampleSize = photoHeight / targetH;

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath, bmOptions);
        // Filtered scaling of the subsampled bitmap gives the exact target size.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Paths containing the consent label stay lossless PNG; all others become JPEG at quality
        // 75.
        if (context != null && photoPath.contains(context.getString(R.string.consent)))
            resized.compress(Bitmap.CompressFormat.PNG, 100, bos);
        else
            resized.compress(Bitmap.CompressFormat.JPEG, 75, bos);

        return bos.toByteArray();
    }

    static Bitmap createCircularBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        // A new ARGB_8888 bitmap starts fully transparent, so pixels outside the drawn circle stay
        // clear.
        Bitmap imageRounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        // The shader paints source pixels only inside the circle; its radius is half the width
        // whatever the height.
        new Canvas(imageRounded).drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        return imageRounded;
    }

    static void rotateImage(String filePath, CameraXActivity.LENS_MODE lensMode) {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        Matrix matrix = new Matrix();
        if (lensMode == CameraXActivity.LENS_MODE.FRONT) {
            // Front lens pictures are mirrored: flip horizontally, then shift by the width so the
            // flipped pixels land at positive x, before rotating.
            matrix.setScale(-1, 1);
            matrix.postTranslate(bitmap.getWidth(), 0);
        }
        // createBitmap with a matrix re-anchors the result to its transformed bounds, so the 90
        // degree turn needs no extra translation and swaps width and height.
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // This overwrites the source file, and saveBitmap encodes JPEG whatever the original
        // format was.
        saveBitmap(filePath, rotatedBitmap);
    }

    static Bitmap createCircularBorderedBitmap(Context context, Bitmap bitmap) {
        Bitmap imageRounded = createCircularBitmap(bitmap);
        if (imageRounded == null)
            return imageRounded;
        Paint paint = new Paint();
        paint.setColor(Utils.getAppColor(context));
        // The stroke is 1/56 of the width, so a 560 px avatar gets a 10 px ring.
        paint.setStrokeWidth((int) (bitmap.getWidth() / 56f));
        paint.setStyle(Paint.Style.STROKE);
        Canvas canvas = new Canvas(imageRounded);
        // The radius is pulled in by half the stroke so the whole ring stays inside the bitmap:
        // 280 - 5 = 275 in the 560 px example.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2 - paint.getStrokeWidth() / 2f,
                paint);
        return imageRounded;
    }

    /**
     * Resize the image if necessary.
     *
     * @param context activity context
     * @param picPath Image path to perform resizing on
     */
    static void resizeBitmap(Context context, String picPath) {
        Bitmap bitmap;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // A reusable 32 KB scratch buffer for the decoder.
            options.inTempStorage = new byte[32 * 1024];
            options.inMutable = true;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picPath, options);
            float MAX_WIDTH = context.getResources().getDimension(R.dimen.max_width_image);

            // The shorter side is compared with the maximum, so portrait and landscape images are
            // limited by the same edge.
            int size = Math.min(options.outWidth, options.outHeight);
            options.inSampleSize = BaseActivity.getSampleSize(size, (int) MAX_WIDTH);

            // Decode bitmap with inJustDecodeBounds=false
            options.inJustDecodeBounds = false;
            // Only subsampling is applied, so the result shrinks by the chosen sample factor and
            // not to an exact size.
            bitmap = BitmapFactory.decodeFile(picPath, options);

            saveBitmap(picPath, bitmap);

            ParseUtils.log(context, "Image resized from size: " + size + " to " + bitmap.getWidth());
        } catch (OutOfMemoryError e) {
            // The error is logged and swallowed, so callers get no signal that resizing did not
            // happen.
            ParseUtils.log(context, "Out of memory in resize image");
        }
    }

    /**
     * Save the image to path.
     *
     * @param picPath Image path to save the bitmap to
     */
    static void saveBitmap(String picPath, Bitmap bitmap) {
        // try-with-resources closes the stream even when compression throws; an IOException is
        // dropped without notice.
        try (FileOutputStream fileOutputStream = new FileOutputStream(picPath)) {
            compressImage(bitmap, fileOutputStream);
        } catch (IOException ignored) {
        }
    }

    static int compressImage(Bitmap bitmap) {
        // With no stream nothing is written; the call only reports the quality the size loop
        // settles on.
        return compressImage(bitmap, null);
    }

    static int compressImage(Bitmap bitmap, OutputStream fileOutputStream) {
        // Defaults to no explicit size limit and JPEG.
        return compressImage(bitmap, 0, Bitmap.CompressFormat.JPEG, fileOutputStream);
    }

    /**
     * Compress image until size is below maxSize
     */
    static int compressImage(Bitmap bitmap, int maxSize, Bitmap.CompressFormat compressFormat, OutputStream fileOutputStream) {
        if (maxSize <= 0)
            maxSize = 10 * 1000 * 1000; // 10M w/ no maxSize defined
        // With no limit the cap is 10 MB and JPEG steps down 5 quality points at a time; an
        // explicit limit, or PNG, steps by 10.
        int jump = compressFormat == Bitmap.CompressFormat.JPEG && maxSize == (10 * 1000 * 1000) ? 5 : 10;
        int compQuality = 0;

        ByteArrayOutputStream outputStream;
        // Each pass encodes into a fresh buffer at a lower quality, starting one step below 100,
        // until the output is under maxSize or quality reaches 0; with maxSize 1,000,000 and JPEG
        // it tries 90, 80, 70 and so on, stopping at the first that fits.
        do {
            outputStream = new ByteArrayOutputStream();
            compQuality += jump;
            // PNG encoding ignores the quality value, so for PNG the size is the same on every
            // pass: the loop stops after one pass if it fits, or else runs down to quality 0.
            bitmap.compress(compressFormat, 100 - compQuality, outputStream);
        } while (outputStream.size() >= maxSize && compQuality < 100);

        // The target stream gets one more encode at the chosen quality; the sizing buffer is
        // discarded.
        if (fileOutputStream != null)
            bitmap.compress(compressFormat, 100 - compQuality, fileOutputStream);
        // Returns the quality used, between 0 and the first step (95 or 90).
        return 100 - compQuality;
    }

    static Bitmap getImageFullsizeBitmap(Activity activity, Image image) {
        if (image == null) {
            return null;
        }
        // Reloads the stored record so full-size bytes saved after the caller's object was built
        // are seen.
        Image imageFull = ImageDatabaseHandler.getInstance(activity).getImage(image);
        byte[] fullsize = imageFull.getFullsize();
        if (fullsize == null || fullsize.length == 0) {
            // With no full-size bytes yet, the thumbnail is shown for now.
            fullsize = imageFull.getThumbnail();
            if (activity instanceof BaseActivity) {
                // The download's spinner goes on the swipe-refresh layout when the screen has one,
                // else on a plain progress bar.
                View progressView = activity.findViewById(R.id.swipeRefreshLayout);
                if (progressView == null)
                    progressView = activity.findViewById(R.id.progressBar);
                ImageViewTask imageView = new ImageViewTask((BaseActivity) activity, progressView, imageFull);
                // The task runs on the thread pool, so this method still returns the thumbnail;
                // ImageViewTask stores the full-size bytes and updates the activity later.
                HttpRequest.connectServer(activity, imageView, AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        return BitmapFactory.decodeByteArray(fullsize, 0, fullsize.length);
    }

    static Bitmap useImageEnhancement(Context context, MolePacs molePacs, Bitmap bitmap) {
        if (context == null || molePacs == null || bitmap == null)
            return bitmap;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Enhancement defaults to on when the preference was never set; the flag is passed to
        // enhance rather than skipping the call, so enhance runs either way.
        boolean enhancement = preferences.getBoolean(context.getString(R.string.key_preference_image_enhancement), true);
        bitmap = molePacs.enhance(bitmap, GalleryImage.Type.MICROIMAGE.ordinal(), enhancement);
        ParseUtils.log(context, "Image enhancement used: " + enhancement);
        return bitmap;
    }

    static void allowCameraDrag(Context context, View cameraView, ImageButton autoCaptureButton) {
        if (context == null || cameraView == null || autoCaptureButton == null)
            return;

        // The saved button position is per user: the key templates are formatted with the current
        // user id, and -1 means nothing is stored.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        int userId = PageChangeClickListener.Current.getUserId(context);
        String keyX = String.format(context.getString(R.string.key_draggable_button_X), userId);
        String keyY = String.format(context.getString(R.string.key_draggable_button_Y), userId);
        int x = sharedPreferences.getInt(keyX, -1);
        int y = sharedPreferences.getInt(keyY, -1);

        // Posted to run later on this thread's looper instead of during setup; a stored point is
        // used only when it lies strictly inside the camera view, so the -1 defaults and
        // out-of-range positions are ignored.
        new Handler().post(() -> {
            if (x > cameraView.getX() && y > cameraView.getY()
                    && x < cameraView.getX() + cameraView.getWidth()
                    && y < cameraView.getY() + cameraView.getHeight()) {
                autoCaptureButton.setX(x);
                autoCaptureButton.setY(y);
            }
        });

        autoCaptureButton.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(autoCaptureButton);
                    // A drag starts only once the finger is more than one button width away
                    // horizontally, or one button height vertically, from the button's top-left
                    // corner; raw Y is made relative to the parent by subtracting the parent's Y.
                    if (Math.abs(autoCaptureButton.getX() - event.getRawX()) > autoCaptureButton.getWidth()
                            || Math.abs(autoCaptureButton.getY() - (event.getRawY() - ((View) autoCaptureButton.getParent()).getY())) > autoCaptureButton.getHeight())
                        v.startDrag(null, shadowBuilder, null, 0);
                    break;
                case MotionEvent.ACTION_UP:
                    // Returning true below consumes every touch, so the click has to be delivered
                    // by hand on release.
                    v.performClick();
                default:
                    break;
            }
            return true;
        });

        // The camera view is the drop target; answering DRAG_STARTED with true is what makes the
        // system send it the later drag events.
        cameraView.setOnDragListener((v, event) -> {
            int buttonSize = autoCaptureButton.getWidth();
            float buttonSizeHalf = autoCaptureButton.getWidth() / 2f;
            int maxX = (int) (cameraView.getX() + cameraView.getWidth() - buttonSize);
            int maxY = (int) (cameraView.getY() + cameraView.getHeight() - buttonSize);
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_LOCATION:
                    return true;
                case DragEvent.ACTION_DROP:
                    // The button is centred on the drop point and clamped between 0 and the far
                    // edge minus its size: a camera view at x 0 that is 1080 wide with a 150 px
                    // button gives maxX 930, so a drop at x 1050 gives 1050 - 75 = 975, clamped to
                    // 930.
                    autoCaptureButton.setX(Math.min(maxX, Math.max(0, cameraView.getX() + event.getX() - buttonSizeHalf)));
                    autoCaptureButton.setY(Math.min(maxY, Math.max(0, cameraView.getY() + event.getY() - buttonSizeHalf)));
                    return event.getResult();
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                default:
                    return false;
            }
        });
    }

}
