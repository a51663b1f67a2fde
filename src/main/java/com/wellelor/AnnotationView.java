/*
 * Draws a bitmap fitted into the view and layers content over it that depends on a mode fixed by
 * the constructor. Touches become freehand paths (spot image, signature), lesion taps matched
 * against markers stored as fractions of the image, or one lesion-of-interest point. All are
 * converted through imageRect, which updateImageRect recomputes on each size change and draw. save
 * writes a spot annotation to a PNG, the image record and the server or sync queue. saveProfile
 * writes a turned, cropped signature PNG, and getAnnotationBitmap circles the chosen lesion on the
 * full-resolution file. finish releases the bitmaps the view decoded.
 */
package com.wellelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A view that shows an image and draws over it. What it is for depends on the constructor:
 * <ul>
 * <li>a spot image (Image): the doctor draws an annotation with the finger; the action mode of
 * DiagnosisActivity offers colour, clear and done, and done saves and uploads the drawing as the
 * image's annotation;</li>
 * <li>a gallery image: the full-size quick snap;</li>
 * <li>a body-part image: the lesions mapped on it, which the user taps to map or select them
 * (through the activity's MappingInterface);</li>
 * <li>a page of a consent form PDF, with its page number;</li>
 * <li>an empty signature pad of a given size, saved with saveProfile;</li>
 * <li>an image file: the user taps the lesion of interest, which is circled
 * (getAnnotationBitmap).</li>
 * </ul>
 * The image is fitted into the view and keeps its proportions.
 */
public class AnnotationView extends View {

    /**
     * Called when the user has tapped the lesion of interest.
     */
    public interface OnLesionSelectedListener {
        /**
         * Called on every tap that sets the lesion, so a second tap moves the circle and calls
         * again.
         */
        void onLesionSelected();
    }

    /**
     * Chosen once by the constructor; onMeasure, onDraw and onTouchEvent all branch on it.
     */
    private enum Mode {IMAGE, GALLERY, BODY_PART, PDF, SIGNATURE, FILE}

    /**
     * Item ids matched in onActionItemClicked.
     */
    private static final int MENU_COLOR = 1;
    private static final int MENU_CLEAR = 2;
    private static final int MENU_DONE = 3;
    /**
     * MENU_COLOR cycles through these in order. Strokes start red (index 0), signatures black
     * (index 4).
     */
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};

    private final Activity activity;
    private final Mode mode;
    /**
     * The shown bitmap; owned by the view except in PDF mode.
     */
    private Bitmap bitmap;
    /**
     * Holds an Image, GalleryImage or BodyPartImage by constructor; annotation saving and
     * reloading work only for Image.
     */
    private GalleryImage image;
    /**
     * Set only in FILE mode; getAnnotationBitmap needs it.
     */
    private String path;

    // drawing
    private final List<Path> paths = new ArrayList<>();
    /**
     * Parallel to paths, one colour per path at the same index. Both lists are always added to and
     * cleared together, which drawPaths relies on.
     */
    private final List<Integer> pathColors = new ArrayList<>();
    /**
     * The stroke being drawn between ACTION_DOWN and ACTION_UP; null otherwise.
     */
    private Path currentPath;
    private int colorIndex;
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The image's stored annotation, drawn under new strokes and merged into the next saved
     * annotation.
     */
    private Bitmap previousAnnotation;
    /**
     * Flipped by show() and forced back on when a stroke starts.
     */
    private boolean showAnnotation = true;
    /**
     * True while SaveAnnotationTask runs. It blocks new strokes and a second save, and disables
     * done.
     */
    private boolean saving;
    /**
     * A window y position; it raises the measured height and moves the image down in
     * updateImageRect.
     */
    private int scrollOffset;
    private int signatureWidth;
    private int signatureHeight;
    /**
     * Whether the signature save has been enabled since the last clear, so enableSignatureSave
     * runs once per signature.
     */
    private boolean signed;

    // pdf
    private int pageCount;
    /**
     * Zero-based; drawn as page + 1.
     */
    private int page;

    // lesions (in fractions of the image)
    private List<BodyPartMole> unselectedMarkers = new ArrayList<>();
    /**
     * The draw methods replace these lists with copies rather than changing the callers' lists.
     */
    private List<BodyPartMole> mappedMarkers = new ArrayList<>();
    private List<BodyPartMole> selectedMarkers = new ArrayList<>();
    /**
     * The mapped marker drawn filled after the activity accepted its tap; null for none.
     */
    private BodyPartMole tappedMappedMarker;
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // lesion of interest
    private boolean lesionSelection;
    /**
     * [x, y] as fractions 0..1 of imageRect, so the same point maps onto the full-resolution file.
     */
    private float[] lesion;
    private OnLesionSelectedListener lesionSelectedListener;

    /**
     * The image's place in view coordinates; every touch and marker position goes through it.
     */
    private final RectF imageRect = new RectF();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Recorded at ACTION_DOWN to tell a tap from a drag at ACTION_UP.
     */
    private float downX;
    private float downY;

    /**
     * A spot image to annotate.
     */
    public AnnotationView(Activity activity, Image image) {
        this(activity, Mode.IMAGE);
        this.image = image;
        // decode prefers the full-size bytes and falls back to the thumbnail.
        bitmap = decode(image);
        // A stored annotation is decoded only when its byte array is non-empty.
        if (image.getAnnotation() != null && image.getAnnotation().length > 0)
            previousAnnotation = BitmapFactory.decodeByteArray(image.getAnnotation(), 0, image.getAnnotation().length);
    }

    /**
     * A quick snap in full size.
     */
    public AnnotationView(Activity activity, GalleryImage image) {
        this(activity, Mode.GALLERY);
        this.image = image;
        bitmap = decode(image);
    }

    /**
     * A body-part image with its lesions.
     */
    public AnnotationView(Activity activity, BodyPartImage image) {
        this(activity, Mode.BODY_PART);
        this.image = image;
        bitmap = decode(image);
    }

    /**
     * One page of a PDF.
     *
     * @param pageBitmap the page's bitmap; it stays owned by the caller
     * @param pageCount  the number of pages
     * @param page       the index of the shown page, from 0
     */
    public AnnotationView(Activity activity, Bitmap pageBitmap, int pageCount, int page) {
        this(activity, Mode.PDF);
        // Not copied; finish leaves it for the caller to release.
        this.bitmap = pageBitmap;
        this.pageCount = pageCount;
        this.page = page;
    }

    /**
     * An empty signature pad.
     */
    public AnnotationView(Activity activity, int width, int height) {
        this(activity, Mode.SIGNATURE);
        this.signatureWidth = width;
        this.signatureHeight = height;
        // Black is index 4 in COLORS, so signature ink starts black.
        colorIndex = indexOf(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * An image file, in which the user can circle the lesion of interest.
     */
    public AnnotationView(Activity activity, String path) {
        this(activity, Mode.FILE);
        this.path = path;
        // Decoded down to about screen width; getAnnotationBitmap decodes the file again at full
        // size.
        bitmap = decodeFile(path);
    }

    private AnnotationView(Activity activity, Mode mode) {
        super(activity);
        this.activity = activity;
        this.mode = mode;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Three density-independent pixels, e.g. 9 px at density 3.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        markerPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    /* ---------- spot image annotation ---------- */

    /**
     * Places the image at this y of the window, where the image was before annotation started.
     */
    public void setScrollOffset(int offset) {
        scrollOffset = offset;
        invalidate();
    }

    /**
     * Shows or hides the annotation over the image.
     */
    public void show() {
        // Each call flips the visibility.
        showAnnotation = !showAnnotation;
        invalidate();
    }

    public boolean isSaving() {
        return saving;
    }

    /**
     * Reads the image again from the database, e.g. after its full size arrived.
     */
    public void updateImage() {
        // Only spot images are reloaded; other modes ignore the call.
        if (!(image instanceof Image))
            return;
        Image stored = ImageDatabaseHandler.getInstance(activity).getImage((Image) image);
        if (stored == null)
            return;
        // The newer record is kept even if its bytes fail to decode, in which case the old bitmap
        // stays.
        image = stored;
        Bitmap updated = decode(stored);
        if (updated != null) {
            // The old bitmap is recycled only after a new one decoded, so there is always
            // something to draw.
            recycle(bitmap);
            bitmap = updated;
        }
        // A new aspect ratio can change the measured height.
        requestLayout();
        invalidate();
    }

    /**
     * Fills the action mode menu: colour, clear and done.
     */
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Cleared first so repeated prepares do not add duplicate items.
        menu.clear();
        MenuItem color = menu.add(Menu.NONE, MENU_COLOR, 0, R.string.color);
        color.setIcon(android.R.drawable.ic_menu_edit);
        color.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (color.getIcon() != null) {
            // mutate keeps the tint from reaching other users of the same system icon.
            color.getIcon().mutate().setColorFilter(COLORS[colorIndex], PorterDuff.Mode.SRC_ATOP);
        }
        MenuItem clear = menu.add(Menu.NONE, MENU_CLEAR, 1, R.string.delete);
        clear.setIcon(android.R.drawable.ic_menu_delete);
        clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Clear is offered only when there are strokes or a stored annotation to erase.
        clear.setEnabled(!paths.isEmpty() || previousAnnotation != null);
        MenuItem done = menu.add(Menu.NONE, MENU_DONE, 2, R.string.done);
        done.setIcon(android.R.drawable.ic_menu_save);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        done.setEnabled(!saving);
        return true;
    }

    /**
     * @return true when the item was one of the annotation's
     */
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COLOR:
                // Wraps from white (index 5) back to red (0). Existing strokes keep their own
                // colours from pathColors.
                colorIndex = (colorIndex + 1) % COLORS.length;
                return true;
            case MENU_CLEAR:
                paths.clear();
                pathColors.clear();
                // Only the in-memory annotation is dropped; the stored record changes when done
                // saves.
                recycle(previousAnnotation);
                previousAnnotation = null;
                invalidate();
                return true;
            case MENU_DONE:
                // save renders the strokes into a bitmap right away, before the action mode ends.
                save();
                actionMode.finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Saves the annotation with the image and uploads it, in the background.
     */
    private void save() {
        // No save for non-spot images, a released bitmap, or while a save is running.
        if (!(image instanceof Image) || bitmap == null || saving)
            return;
        // Rendered at the bitmap's own pixel size, so the annotation lines up with the image at
        // any screen size.
        Bitmap annotation = createAnnotation(bitmap.getWidth(), bitmap.getHeight(), false);
        // Set before the task starts, so touches stop adding strokes at once.
        saving = true;
        new SaveAnnotationTask((Image) image, annotation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the annotation in the image's record, then sends it as the image's annotation file;
     * without a connection the upload is queued for the sync.
     */
    private class SaveAnnotationTask extends AsyncTask<Void, Void, Boolean> {
        private final Image annotatedImage;
        private final Bitmap annotation;

        SaveAnnotationTask(Image annotatedImage, Bitmap annotation) {
            this.annotatedImage = annotatedImage;
            this.annotation = annotation;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Without a file the task ends with the storage error toast.
            File file = ImageUtils.createImageFile(activity, GalleryImage.Type.ANNOTATION.ordinal(), false);
            if (file == null)
                return false;
            // PNG keeps the undrawn areas transparent.
            try (FileOutputStream out = new FileOutputStream(file)) {
                annotation.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                ParseUtils.log(activity, e, getClass(), "IOException while saving the annotation in AnnotationView: " + e.getMessage(),
                        annotatedImage.getSsid(), annotatedImage.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.IMAGE);
                return false;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compressed a second time, into bytes for the database record.
            annotation.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            ImageDatabaseHandler imageDB = ImageDatabaseHandler.getInstance(activity);
            // The stored record is preferred, so fields changed since the view loaded it are kept.
            Image stored = imageDB.getImage(annotatedImage);
            Image target = stored != null ? stored : annotatedImage;
            target.setAnnotation(bytes.toByteArray());
            target.setLast_modified(DateUtil.getDate(0));

            String url = WelleLorApplication.BASE_URL + activity.getString(R.string.url_image);
            String json;
            NotSyncedObject queued;
            try {
                JSONObject object = new JSONObject();
                object.put(activity.getString(R.string.ssid), target.getSsid());
                object.put(activity.getString(R.string.uuid), target.getUuid());
                object.put(activity.getString(R.string.user_id), PageChangeClickListener.Current.getUserId(activity));
                object.put(activity.getString(R.string.annotation), true);
                object.put(activity.getString(R.string.last_modified), target.getLast_modified());
                json = object.toString();
                // Built before sending, so a failed post queues exactly the same URL, JSON and
                // file.
                queued = new NotSyncedObject(url, json, file.getAbsolutePath(), SyncEntity.Type.IMAGE);
            } catch (JSONException e) {
                return false;
            }
            String response = HttpRequest.post(activity, url, json, file.getAbsolutePath());
            // No reply queues the upload for the sync, and the save still counts as done.
            if (response == null) {
                SyncDatabaseHandler.getInstance(activity).addObject(queued);
            } else {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject object = result.optJSONObject(activity.getString(R.string.object));
                    // The server may return the annotation image's name, which is kept on the
                    // record.
                    if (object != null && object.has(activity.getString(R.string.annotation_image)))
                        target.setAnnotation_image(object.getString(activity.getString(R.string.annotation_image)));
                } catch (JSONException e) {
                    // An unreadable reply is only logged; the record is still stored and the task
                    // reports success.
                    ParseUtils.log(activity, e, getClass(), "JSONException in the annotation reply in AnnotationView: " + e.getMessage(),
                            target.getSsid(), target.getUuid(), ParseUtils.ActionType.update, SyncEntity.Type.IMAGE, response, url);
                }
            }
            // Reached on every path that wrote the file, with or without a server reply.
            imageDB.addImage(target);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            // Runs on the UI thread. The annotation bitmap is recycled because the file and bytes
            // are already written.
            saving = false;
            annotation.recycle();
            if (!saved)
                android.widget.Toast.makeText(activity, R.string.error_storage, android.widget.Toast.LENGTH_SHORT).show();
            activity.invalidateOptionsMenu();
        }
    }

    /* ---------- signature ---------- */

    /**
     * Erases the signature.
     */
    public void clear() {
        // signed is reset so the first new stroke calls enableSignatureSave again.
        paths.clear();
        pathColors.clear();
        signed = false;
        invalidate();
    }

    /**
     * Saves the signature as a PNG. The pad is used with the phone held sideways (its header is
     * turned by 90 degrees), so the drawing is turned back, and it is cut to the ink.
     *
     * @return the absolute path of the file, or null when nothing could be saved
     */
    public String saveProfile() {
        // Before layout there is no size to draw at.
        if (getWidth() == 0 || getHeight() == 0)
            return null;
        // View coordinates are used: the strokes as drawn, without any stored annotation.
        Bitmap drawing = createAnnotation(getWidth(), getHeight(), true);
        RectF bounds = new RectF();
        RectF pathBounds = new RectF();
        // The union of all stroke bounds, the first one setting the start.
        for (Path p : paths) {
            p.computeBounds(pathBounds, true);
            if (bounds.isEmpty())
                bounds.set(pathBounds);
            else
                bounds.union(pathBounds);
        }
        // Twice the stroke width, e.g. 18 px at density 3, so round stroke ends are not cut.
        float margin = strokePaint.getStrokeWidth() * 2;
        int left = (int) Math.max(0, bounds.left - margin);
        int top = (int) Math.max(0, bounds.top - margin);
        int right = (int) Math.min(drawing.getWidth(), bounds.right + margin);
        int bottom = (int) Math.min(drawing.getHeight(), bounds.bottom + margin);
        // When clamping leaves no width or height, the whole pad is kept.
        if (right - left < 1 || bottom - top < 1) {
            left = 0;
            top = 0;
            right = drawing.getWidth();
            bottom = drawing.getHeight();
        }
        Matrix rotation = new Matrix();
        rotation.postRotate(-90);
        // Example: pad 1000x600, ink 100..400 by 50..300, margin 18 → crop 82..418 by 32..318
        // (336x286). Turned by -90 degrees it becomes 286x336.
        Bitmap signature = Bitmap.createBitmap(drawing, left, top, right - left, bottom - top, rotation, true);
        File file = ImageUtils.createImageFile(activity, GalleryImage.Type.SIGNATURE.ordinal(), false);
        if (file == null)
            return null;
        try (FileOutputStream out = new FileOutputStream(file)) {
            signature.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            ParseUtils.log(activity, e, getClass(), "IOException while saving the signature in AnnotationView: " + e.getMessage(),
                    -1, "", ParseUtils.ActionType.create, SyncEntity.Type.PATIENT);
            return null;
        }
        return file.getAbsolutePath();
    }

    /* ---------- body-part lesions ---------- */

    /**
     * Shows every lesion as not selected (mapping).
     */
    public void drawAllUnselectedMarkers(List<BodyPartMole> lesions) {
        // Copied, and selection and the tapped marker are reset, so mapping starts from an
        // unselected state.
        unselectedMarkers = lesions != null ? new ArrayList<>(lesions) : new ArrayList<>();
        mappedMarkers = new ArrayList<>();
        selectedMarkers = new ArrayList<>();
        tappedMappedMarker = null;
        invalidate();
    }

    /**
     * Shows only the lesions linked to a spot (viewing).
     */
    public void drawMappedMarkers(List<BodyPartMole> lesions) {
        mappedMarkers = new ArrayList<>();
        if (lesions != null) {
            for (BodyPartMole lesion : lesions) {
                // Only lesions linked to a spot (mole id above 0) and not deleted are kept.
                if (lesion.getMole_id() > 0 && !lesion.getIs_deleted())
                    mappedMarkers.add(lesion);
            }
        }
        unselectedMarkers = new ArrayList<>();
        selectedMarkers = new ArrayList<>();
        invalidate();
    }

    /**
     * Highlights the lesions chosen for imaging.
     */
    public void drawSelectedMarkers(List<BodyPartMole> lesions) {
        // Other lists stay; selected markers are drawn last, over them.
        selectedMarkers = lesions != null ? new ArrayList<>(lesions) : new ArrayList<>();
        invalidate();
    }

    private void onLesionTap(float x, float y) {
        // Needs an activity implementing MappingInterface and a laid-out image.
        if (!(activity instanceof MappingInterface) || imageRect.isEmpty())
            return;
        MappingInterface mapping = (MappingInterface) activity;
        // Only a FullBodyImagingViewActivity can be in mapping state; other activities are treated
        // as viewing.
        boolean isMapping = activity instanceof FullBodyImagingViewActivity && ((FullBodyImagingViewActivity) activity).isMapping();
        // Twice the drawn radius, e.g. 60 px at density 3, so taps near a marker still hit.
        float radius = markerRadius() * 2;
        if (isMapping) {
            // Selected markers are checked first, so tapping one deselects it.
            BodyPartMole selectedHit = hit(selectedMarkers, x, y, radius);
            if (selectedHit != null) {
                mapping.removeFromSelectedLesions(selectedHit);
                return;
            }
            BodyPartMole hit = hit(unselectedMarkers, x, y, radius);
            // A lesion already linked to a spot cannot be chosen again, and the activity shows an
            // error.
            if (hit != null && hit.getMole_id() > 0) {
                mapping.showErrorMappedLesionSelected();
            } else if (hit != null) {
                mapping.addToSelectedLesions(hit);
            } else if (imageRect.contains(x, y)) {
                // a new lesion, in fractions of the image
                BodyPartMole lesion = mapping.createNewLesion(x - imageRect.left, y - imageRect.top,
                        (int) imageRect.width(), (int) imageRect.height());
                mapping.addToSelectedLesions(lesion);
            }
        } else {
            BodyPartMole hit = hit(mappedMarkers, x, y, radius);
            if (hit != null) {
                // The activity decides whether the marker is highlighted; false clears the
                // highlight.
                tappedMappedMarker = mapping.mappedLesionTapped(hit) ? hit : null;
                invalidate();
            }
        }
    }

    private BodyPartMole hit(List<BodyPartMole> lesions, float x, float y, float radius) {
        BodyPartMole best = null;
        // Squared distances avoid a square root; with radius 60 the limit is 3600. With <=, the
        // later of equally near lesions wins.
        float bestDistance = radius * radius;
        for (BodyPartMole lesion : lesions) {
            float dx = imageRect.left + lesion.getX() * imageRect.width() - x;
            float dy = imageRect.top + lesion.getY() * imageRect.height() - y;
            float distance = dx * dx + dy * dy;
            if (distance <= bestDistance) {
                best = lesion;
                bestDistance = distance;
            }
        }
        return best;
    }

    /* ---------- lesion of interest ---------- */

    /**
     * From now on a tap circles the lesion of interest.
     */
    public void startLesionSelection() {
        // Nothing here turns it off again.
        lesionSelection = true;
    }

    public void setOnLesionSelectedListener(OnLesionSelectedListener listener) {
        lesionSelectedListener = listener;
    }

    /**
     * @return the image at full resolution with the lesion circled, or null when none was chosen
     */
    public Bitmap getAnnotationBitmap() {
        // Needs a tapped lesion and the FILE mode path.
        if (lesion == null || path == null)
            return null;
        // Decoded without sampling; if that fails, the smaller shown bitmap is used.
        Bitmap full = BitmapFactory.decodeFile(resolve(path));
        if (full == null)
            full = bitmap;
        if (full == null)
            return null;
        // A mutable ARGB_8888 copy, so the circle does not touch the source bitmap.
        Bitmap annotated = full.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(annotated);
        // 8% of the shorter side with a stroke of a sixth of that: 4000x3000 gives radius 240 and
        // stroke 40.
        float radius = Math.min(annotated.getWidth(), annotated.getHeight()) * 0.08f;
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setStyle(Paint.Style.STROKE);
        circle.setStrokeWidth(radius / 6f);
        circle.setColor(ContextCompat.getColor(activity, R.color.teal));
        canvas.drawCircle(lesion[0] * annotated.getWidth(), lesion[1] * annotated.getHeight(), radius, circle);
        return annotated;
    }

    /* ---------- common ---------- */

    /**
     * Releases the bitmaps; the view shows nothing afterwards. A PDF page stays with its owner.
     */
    public void finish() {
        // A PDF page stays with its owner; bitmap is set to null in every mode.
        if (mode != Mode.PDF)
            recycle(bitmap);
        bitmap = null;
        recycle(previousAnnotation);
        previousAnnotation = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;
        if (mode == Mode.SIGNATURE) {
            // Exact specs win; otherwise the requested pad size is used, capped by an AT_MOST
            // width.
            width = widthMode == MeasureSpec.EXACTLY ? widthSize : signatureWidth;
            height = heightMode == MeasureSpec.EXACTLY ? heightSize : signatureHeight;
            if (widthMode == MeasureSpec.AT_MOST && widthSize > 0)
                width = Math.min(width, widthSize);
        } else {
            // Width comes from the spec, or the screen when unspecified. Height follows the aspect
            // ratio: width 1080 and a 2000x1500 bitmap give 810.
            width = widthMode == MeasureSpec.UNSPECIFIED ? getResources().getDisplayMetrics().widthPixels : widthSize;
            int wanted = width;
            if (bitmap != null && bitmap.getWidth() > 0)
                wanted = (int) (1f * width * bitmap.getHeight() / bitmap.getWidth());
            // A spot image is taller by the scroll offset, so it can sit below it.
            if (mode == Mode.IMAGE)
                wanted += Math.max(0, scrollOffset);
            // An exact height wins, and AT_MOST caps the wanted height.
            if (heightMode == MeasureSpec.EXACTLY)
                height = heightSize;
            else if (heightMode == MeasureSpec.AT_MOST)
                height = Math.min(wanted, heightSize);
            else
                height = wanted;
        }
        setMeasuredDimension(width, height);
    }

    /** The image's place is known before anything is drawn, so a first tap finds it. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw, since the window position used for the scroll offset can
        // change.
        updateImageRect();
        // A recycled bitmap is skipped, so drawing after finish does not throw.
        if (bitmap != null && !bitmap.isRecycled())
            canvas.drawBitmap(bitmap, null, imageRect, bitmapPaint);

        switch (mode) {
            case IMAGE:
                if (showAnnotation) {
                    if (previousAnnotation != null && !previousAnnotation.isRecycled())
                        canvas.drawBitmap(previousAnnotation, null, imageRect, bitmapPaint);
                    drawPaths(canvas);
                }
                break;
            case SIGNATURE:
                drawPaths(canvas);
                break;
            case PDF:
                drawPageNumber(canvas);
                break;
            case BODY_PART:
                drawMarkers(canvas);
                break;
            case FILE:
                if (lesion != null) {
                    Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
                    circle.setStyle(Paint.Style.STROKE);
                    circle.setStrokeWidth(markerPaint.getStrokeWidth() * 2);
                    circle.setColor(ContextCompat.getColor(activity, R.color.teal));
                    // The same 8% of the shorter side as getAnnotationBitmap, so the preview
                    // matches the saved image.
                    float radius = Math.min(imageRect.width(), imageRect.height()) * 0.08f;
                    canvas.drawCircle(imageRect.left + lesion[0] * imageRect.width(),
                            imageRect.top + lesion[1] * imageRect.height(), radius, circle);
                }
                break;
            default:
                break;
        }
    }

    private void drawPaths(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            strokePaint.setColor(pathColors.get(i));
            canvas.drawPath(paths.get(i), strokePaint);
        }
    }

    private void drawPageNumber(Canvas canvas) {
        // A one-page PDF shows no number.
        if (pageCount <= 1)
            return;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(ContextCompat.getColor(activity, R.color.grey));
        text.setTextSize(getResources().getDimension(R.dimen.size_text_small));
        text.setTextAlign(Paint.Align.CENTER);
        // Page index 1 of 5 reads "2 / 5". It is centred, above the lower of the image bottom and
        // the view bottom.
        canvas.drawText((page + 1) + " / " + pageCount, getWidth() / 2f,
                Math.min(getHeight(), imageRect.bottom) - text.descent() - getResources().getDimension(R.dimen.text_margin), text);
    }

    private void drawMarkers(Canvas canvas) {
        float radius = markerRadius();
        for (BodyPartMole lesion : unselectedMarkers) {
            // Selected lesions are left to the third loop, so each is drawn once. Linked ones are
            // grey, new ones white.
            if (!selectedMarkers.contains(lesion))
                drawMarker(canvas, lesion, radius, lesion.getMole_id() > 0 ? ContextCompat.getColor(activity, R.color.grey) : Color.WHITE, false);
        }
        for (BodyPartMole lesion : mappedMarkers) {
            // The marker the activity accepted is drawn filled.
            drawMarker(canvas, lesion, radius, ContextCompat.getColor(activity, R.color.teal), lesion == tappedMappedMarker);
        }
        for (BodyPartMole lesion : selectedMarkers) {
            drawMarker(canvas, lesion, radius, ContextCompat.getColor(activity, R.color.teal), true);
        }
    }

    private void drawMarker(Canvas canvas, BodyPartMole lesion, float radius, int color, boolean filled) {
        float cx = imageRect.left + lesion.getX() * imageRect.width();
        float cy = imageRect.top + lesion.getY() * imageRect.height();
        markerPaint.setColor(color);
        markerPaint.setStyle(filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        // Filled markers are part-transparent so the skin shows through; alpha is reset because
        // the paint is shared.
        if (filled)
            markerPaint.setAlpha(160);
        canvas.drawCircle(cx, cy, radius, markerPaint);
        markerPaint.setAlpha(255);
    }

    private float markerRadius() {
        // Ten density-independent pixels, e.g. 30 px at density 3.
        return getResources().getDisplayMetrics().density * 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Spot images accept strokes only while no save runs; the signature pad always does.
        boolean drawing = mode == Mode.SIGNATURE || (mode == Mode.IMAGE && !saving);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (drawing) {
                    currentPath = new Path();
                    currentPath.moveTo(x, y);
                    paths.add(currentPath);
                    pathColors.add(COLORS[colorIndex]);
                    showAnnotation = true;
                    invalidate();
                }
                // A view that does not consume ACTION_DOWN gets no MOVE or UP, so only modes that
                // use taps or strokes claim it.
                return drawing || mode == Mode.BODY_PART || (mode == Mode.FILE && lesionSelection);
            case MotionEvent.ACTION_MOVE:
                if (drawing && currentPath != null) {
                    currentPath.lineTo(x, y);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                float slop = getResources().getDisplayMetrics().density * 10;
                // A tap moves less than 10 dp on both axes, e.g. 30 px at density 3.
                boolean tap = Math.abs(x - downX) < slop && Math.abs(y - downY) < slop;
                if (drawing && currentPath != null) {
                    // a tap leaves a dot
                    currentPath.lineTo(x + 0.1f, y + 0.1f);
                    currentPath = null;
                    // Only the first stroke after a clear enables the save button.
                    if (mode == Mode.SIGNATURE && !signed) {
                        signed = true;
                        enableSignatureSave();
                    }
                    // DiagnosisActivity refreshes its menu, so clear becomes available once a
                    // stroke exists.
                    if (activity instanceof DiagnosisActivity)
                        ((DiagnosisActivity) activity).invalidateContextMenu();
                    invalidate();
                } else if (tap && mode == Mode.BODY_PART) {
                    onLesionTap(x, y);
                } else if (tap && mode == Mode.FILE && lesionSelection && imageRect.contains(x, y)) {
                    // Example: tap (540, 700) in a rect at left 40, top 200, size 1000x1000 gives
                    // (0.5, 0.5).
                    lesion = new float[]{(x - imageRect.left) / imageRect.width(), (y - imageRect.top) / imageRect.height()};
                    invalidate();
                    if (lesionSelectedListener != null)
                        lesionSelectedListener.onLesionSelected();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The consent screen enables its save button once something is drawn.
     */
    private void enableSignatureSave() {
        if (activity instanceof FragmentActivity) {
            // Every ConsentSignatureFragment held by the support manager is enabled.
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ConsentSignatureFragment)
                    ((ConsentSignatureFragment) fragment).enableSignDoneBtn(true);
            }
        }
    }

    /**
     * Fits the image into the view, centred; a spot image starts at the scroll offset.
     */
    private void updateImageRect() {
        if (bitmap == null || bitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
            // With no bitmap or no size yet, the whole view stands in, so paths and taps still
            // map.
            imageRect.set(0, 0, getWidth(), getHeight());
            return;
        }
        float top = 0;
        if (mode == Mode.IMAGE && scrollOffset > 0) {
            int[] location = new int[2];
            getLocationInWindow(location);
            // Example: offset 400 with the view at window y 250 starts the image at 150.
            top = Math.max(0, scrollOffset - location[1]);
        }
        float availableHeight = getHeight() - top;
        // The smaller scale fits both sides and keeps the proportions.
        float scale = Math.min(1f * getWidth() / bitmap.getWidth(), availableHeight / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2f;
        // Spot images and PDF pages stay top-aligned; other modes are centred vertically.
        if (mode != Mode.IMAGE && mode != Mode.PDF)
            top += (availableHeight - height) / 2f;
        imageRect.set(left, top, left + width, top + height);
    }

    /**
     * Draws the old annotation and the strokes at the given size.
     *
     * @param view true to draw in view coordinates, false to map the image rectangle onto the size
     */
    private Bitmap createAnnotation(int width, int height, boolean view) {
        Bitmap annotation = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(annotation);
        if (!view) {
            if (previousAnnotation != null && !previousAnnotation.isRecycled())
                canvas.drawBitmap(previousAnnotation, null, new RectF(0, 0, width, height), bitmapPaint);
            updateImageRect();
            // With no image area only the stored annotation is returned.
            if (imageRect.isEmpty())
                return annotation;
            // the strokes keep their thickness relative to the image
            Matrix matrix = new Matrix();
            // Example: an imageRect of 1000x750 onto 4000x3000 scales by 4, so a 9 px stroke
            // becomes 36 px.
            matrix.setRectToRect(imageRect, new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);
            canvas.concat(matrix);
        }
        drawPaths(canvas);
        return annotation;
    }

    private static int indexOf(int color) {
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color)
                return i;
        }
        // An unknown colour falls back to index 0.
        return 0;
    }

    private Bitmap decode(GalleryImage galleryImage) {
        if (galleryImage == null)
            return null;
        byte[] bytes = galleryImage.getFullsize();
        if (bytes == null || bytes.length == 0)
            bytes = galleryImage.getThumbnail();
        if (bytes == null || bytes.length == 0)
            return null;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decodes the file at about screen size.
     */
    private Bitmap decodeFile(String file) {
        String resolved = resolve(file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size, without pixels.
        BitmapFactory.decodeFile(resolved, options);
        int target = Math.max(1, getResources().getDisplayMetrics().widthPixels);
        int sample = 1;
        // Halves while the result stays at least screen width: 4000 px on a 1080 screen gives
        // sample 2 (2000 ≥ 1080, 1000 < 1080).
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= target)
            sample *= 2;
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(resolved, options);
    }

    /**
     * Image paths are kept without their leading "/" by the camera screens; they are found from
     * the root as well as from the working directory.
     */
    static String resolve(String file) {
        if (file == null)
            return null;
        File direct = new File(file);
        // Only a relative path that is missing here but exists under the root gets the "/" prefix.
        if (!direct.isAbsolute() && !direct.exists() && new File("/" + file).exists())
            return "/" + file;
        return file;
    }

    private static void recycle(Bitmap bitmap) {
        // Null or already recycled bitmaps are ignored.
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
    }
}
