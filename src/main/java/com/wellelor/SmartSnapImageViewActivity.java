/*
 * Shows the stored images of one mole (a Wound record) for a single image type: one large selected
 * image with drag and pinch-zoom, and a grid of dated thumbnails below it. onCreate reads the type
 * from the intent, loads the mole and its image list from the databases, and setup binds the grid
 * and posts display of the first image until after layout. setupImage decodes full-size bytes,
 * reloading from the image database or requesting through HttpRequest when they are empty; a
 * finished request comes back through setImageView. The activity, the adapter's click handlers and
 * deletion all share imageList and selectedImage, and leaving the screen returns the remaining
 * count and first image's identifiers as the activity result.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * View images taken of a mole
 */
public class SmartSnapImageViewActivity extends BaseActivity {
    /**
     * Intent extra keys shared with the calling screen: IMAGE_TYPE_EXTRA is read on start, and
     * these keys are written into the result by onBackPressed and by deleteSelectedImage when the
     * last image is removed.
     */
    public static final String IMAGE_TYPE_EXTRA = "image_type_extra";
    public static final String LATEST_IMAGE_ID_EXTRA = "latest_image_id_extra";
    public static final String LATEST_IMAGE_SSID_EXTRA = "latest_image_ssid_extra";
    public static final String LATEST_IMAGE_UUID_EXTRA = "latest_image_uuid_extra";
    public static final String NUM_IMAGES_EXTRA = "num_images_extra";
    private ImageDatabaseHandler imageDB;
    /**
     * The same list object is handed to ImageAdapter, so a removal here shows in the grid once
     * notifyDataSetChanged is called.
     */
    private ArrayList<Image> imageList;
    private Wound mole;
    /**
     * The image shown large; the adapter compares its id to highlight a thumbnail, and
     * setImageView compares its ssid to accept a finished request.
     */
    private Image selectedImage;
    private RelativeLayout imageContainer;
    private ImageView imageView;
    private GridView imagesGridView;
    private TextView dateTextView;
    private ProgressBar progressBar;
    /**
     * Ordinal of GalleryImage.Type, defaulting to MICROIMAGE when the intent carries no type.
     */
    private int imageType;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_snap_image_view);
        imageType = getIntent().getIntExtra(IMAGE_TYPE_EXTRA, GalleryImage.Type.MICROIMAGE.ordinal());

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        imageContainer = (RelativeLayout) findViewById(R.id.image_view_container);
        imageView = (ImageView) findViewById(R.id.smart_snap_selected_image_view);
        dateTextView = (TextView) findViewById(R.id.smart_snap_image_date);
        imagesGridView = (GridView) findViewById(R.id.smart_snap_grid_view);

        imageDB = ImageDatabaseHandler.getInstance(this);
        getMoleAndImage();
        setup();
    }

    /**
     * Get database mole and image
     */
    private void getMoleAndImage() {
        // The mole is looked up by its ssid extra first (0 when absent); if none is found or its
        // ssid is negative, the uuid extra is used against the uuid column instead.
        int moleID = getIntent().getIntExtra(getString(R.string.mole_ssid), 0);
        String moleUuid = getIntent().getStringExtra(getString(R.string.mole_uuid));
        WoundDatabaseHandler moleDB = WoundDatabaseHandler.getInstance(this);
        mole = moleDB.getMole(moleID);
        if (mole == null || mole.getSsid() < 0) {
            mole = moleDB.getMole(getString(R.string.uuid), moleUuid);
        }
        // The cast requires getImageList to return an ArrayList, otherwise a ClassCastException is
        // thrown here.
        imageList = (ArrayList<Image>) imageDB.getImageList(mole, imageType);
        // Precondition: the list holds at least one image of this type, since get(0) on an empty
        // list throws.
        selectedImage = imageList.get(0);
    }

    /**
     * Set up toolbar and expand image
     */
    private void setup() {
        // CLINICAL gets the overview title; every other type gets the dermoscopic title.
        setTitle(getString(imageType == GalleryImage.Type.CLINICAL.ordinal() ? R.string.image_type_overview : R.string.image_type_dermoscopic ));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        adapter = new ImageAdapter(imageList);
        imagesGridView.setAdapter(adapter);
        // Deferred until the view has been laid out, because setupImage sizes the bitmap from the
        // measured width and height, which are 0 during onCreate and would make createScaledBitmap
        // throw.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                setupImage(imageList.get(0));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.smart_snap_image_view, menu);
        // selectedImage is already set by getMoleAndImage before the menu is created, so the item
        // normally starts enabled.
        menu.findItem(R.id.action_delete).setEnabled(selectedImage != null);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_confirm_delete) {
            deleteSelectedImage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display image, downloading it from the server if it is not stored locally
     *
     * @param image image to display
     */
    private void setupImage(Image image) {
        selectedImage = image;
        // Empty in-memory bytes are first retried from the local database, which replaces
        // selectedImage with the object it returns.
        if (selectedImage.getFullsize() == null || selectedImage.getFullsize().length == 0) { //check if full size byte array is not empty, if it is, get image from database
            selectedImage = imageDB.getImage(selectedImage);
        }
        // Still empty after the database lookup means the image is not stored locally, so the else
        // branch requests it.
        if (selectedImage.getFullsize() != null && selectedImage.getFullsize().length > 0) { //check if full size byte array is not null and not empty
            final Bitmap bMap = BitmapFactory.decodeByteArray(selectedImage.getFullsize(), 0, selectedImage.getFullsize().length);
            // The bitmap is forced square to the smaller side of the view, so a 1080x1400 view
            // gives 1080x1080 and the source aspect ratio is not kept.
            int size = Math.min(imageView.getMeasuredHeight(), imageView.getMeasuredWidth());
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bMap, size, size, false);
            imageView.setImageBitmap(scaledBitmap);
            // Gestures are attached only once a bitmap is actually shown; each call installs a
            // fresh listener.
            setImageGestureListeners(imageView);
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
        else {
            HttpRequest.connectServer(this, new ImageViewTask(this, progressBar, selectedImage));
            imageView.setOnGenericMotionListener(null);
        }
        // The date updates in both branches, so the label follows the new selection even while its
        // image is still pending.
        dateTextView.setText(DateUtil.getDate(selectedImage));
    }

    /**
     * Display image after it has been downloaded, resetting imageView when user has not changed to view a different image
     * @param image image to display
     */
    void setImageView(Image image) {
        // Drops results for images the user has moved away from: if a request for ssid 5 finishes
        // after the user tapped ssid 7, 7 differs from 5 and nothing is redrawn.
        if (selectedImage.getSsid() == image.getSsid()) {
            setupImage(image);
        }
    }

    /**
     * Delete database and view for the image
     */
    private void deleteSelectedImage() {
        // The server delete is started and the local list is changed right away without waiting
        // for its outcome.
        DeleteListener listener = new DeleteListener(this, selectedImage);
        HttpRequest.connectServer(this, listener.new DeleteTask());
        int selectedIndex = 0;
        for (Image image : imageList) {
            if (image.getId() == selectedImage.getId()) {
               break;
            }
            selectedIndex++;
        }
        // Picks the neighbour to show next: with 4 images, deleting index 3 (the last) shows index
        // 2, while deleting index 1 shows index 1, which after removal is the former index 2. With
        // one image this gives -1, but the list is then empty and the index is never used.
        int nextIndex = (selectedIndex == imageList.size() - 1) ? selectedIndex - 1 : selectedIndex;
        imageList.remove(selectedIndex);

        if (imageList.size() == 0) { //return to previous screen if there are no images to display
            Intent intent = new Intent();
            intent.putExtra(NUM_IMAGES_EXTRA, 0);
            intent.putExtra(IMAGE_TYPE_EXTRA, imageType);
            setResult(RESULT_OK, intent);
            finish();
        }
        else { //display new image and remove thumbnail
            selectedImage = imageList.get(nextIndex);
            setupImage(selectedImage);
            // Refresh so the grid drops the removed thumbnail and moves the highlight to the new
            // selection.
            adapter.notifyDataSetChanged();
        }
    }

    private void setImageGestureListeners(final ImageView imageView) {

        // The listener's fields persist across gestures for this view; matrix is the live
        // transform, savedMatrix the baseline at gesture start, and prevMatrix the last accepted
        // transform used to roll back a zoom that goes out of range.
        imageView.setOnTouchListener(new View.OnTouchListener() {


            float[] lastEvent = null;

            private Matrix matrix = new Matrix();
            private Matrix savedMatrix = new Matrix();
            private Matrix prevMatrix = new Matrix();

            // We can be in one of these 3 states
            private static final int NONE = 0;
            private static final int DRAG = 1;
            private static final int ZOOM = 2;
            private int mode = NONE;

            // Remember some things for zooming
            private PointF start = new PointF();
            private PointF mid = new PointF();
            // Finger spacing when the second finger went down; each zoom move divides by it to get
            // the scale.
            float initialDist = 1f;

            float[] values = new float[9];
            // delta_x and delta_y hold the total drag offset committed at each ACTION_UP, while dx
            // and dy hold the offset of the drag in progress.
            float delta_x = 0f;
            float delta_y = 0f;

            float dx = 0f;
            float dy = 0f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageView view = (ImageView) v;
                // Total pan is limited to half the view size each way, so a 1000 px wide view
                // keeps the horizontal offset strictly between -500 and 500.
                float maxX = view.getWidth()/2f;
                float minX = view.getWidth()*-1/2f;
                float maxY = view.getHeight()/2f;
                float minY = view.getHeight()*-1/2f;
                // Handle touch events here...
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // savedMatrix already contains earlier translations, so each drag is
                        // applied on top of them and delta_x, delta_y track the total.
                        savedMatrix.set(matrix);
                        prevMatrix.set(matrix);
                        start.set(event.getX(), event.getY());
                        mode = DRAG;
                        lastEvent = null;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        initialDist = spacing(event);
                        // Fingers 10 px apart or closer would give unstable ratios, so ZOOM mode
                        // is entered only above that spacing.
                        if (initialDist > 10f) {
                            savedMatrix.set(matrix);
                            prevMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
                        lastEvent = new float[4];
                        lastEvent[0] = event.getX(0);
                        lastEvent[1] = event.getX(1);
                        lastEvent[2] = event.getY(0);
                        lastEvent[3] = event.getY(1);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Commit the finished drag so the next gesture's bounds check starts from
                        // the new total offset.
                        delta_x += dx;
                        delta_y += dy;
                        dx = 0f;
                        dy = 0f;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // After one of two fingers lifts, the remaining finger does nothing until
                        // a fresh ACTION_DOWN starts a new drag.
                        mode = NONE;
                        lastEvent = null;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            matrix.set(savedMatrix);
                            float moveX = event.getX() - start.x;
                            float moveY = event.getY() - start.y;
                            // keep the previous offset when the move would leave the bounds
                            if (delta_x + moveX > minX && delta_x + moveX < maxX) {
                               dx = moveX;
                            }
                            if (delta_y + moveY > minY && delta_y + moveY < maxY) {
                                dy = moveY;
                            }
                            matrix.postTranslate(dx, dy);
                            prevMatrix.set(matrix);

                        } else if (mode == ZOOM) {
                            // Three or more fingers are ignored for this move.
                            if (event.getPointerCount() != 2) {
                                break;
                            }
                            float newDist = spacing(event);
                            matrix.set(savedMatrix);
                            if (newDist > 10f) {
                                // Scale is relative to the spacing at gesture start and is applied
                                // to savedMatrix about the finger midpoint: spacing going from 200
                                // px to 300 px gives 1.5.
                                float scale = newDist / initialDist;
                                matrix.postScale(scale, scale, mid.x, mid.y);// setting the scaling of the matrix to zoom to image
                                matrix.getValues(values);
                                float scalex = values[Matrix.MSCALE_X];
                                float skewy = values[Matrix.MSKEW_Y];
                                // Without rotation the skew term is 0, so this is the current zoom
                                // factor of the image.
                                double rScale = Math.sqrt(scalex * scalex + skewy * skewy);
                                // A zoom is kept when the factor is between 0.9 and 3, or past a
                                // limit only if pinching back toward range; otherwise the last
                                // accepted matrix is restored, so a gesture reaching 3.2 at scale
                                // 1.6 is undone.
                                if((rScale >= 3 && scale < 1) || (rScale < 3 && rScale > .9f) || (rScale <= .9f && scale > 1)) {
                                    prevMatrix.set(matrix);
                                }
                                else {
                                    matrix.set(prevMatrix);
                                }
                                // Above 1.25 the grid, date and toolbar are collapsed to give the
                                // image room, below 1.25 they are restored, and exactly 1.25
                                // leaves them as they are; the visibility check keeps this from
                                // firing on every move.
                                if(rScale > 1.25 && imagesGridView.getVisibility() == View.VISIBLE) {
                                    collapse(imagesGridView);
                                    collapse(dateTextView);
                                    collapse(findViewById(R.id.toolbar));

                                }
                                else if (rScale < 1.25 && imagesGridView.getVisibility() == View.GONE) {
                                    // The grid returns to a fixed dimension height, while the date
                                    // and toolbar pass 0 to use their measured height.
                                    expand(imagesGridView, (int) getResources().getDimension(R.dimen.smart_snap_image_view_grid_height));
                                    expand(dateTextView, 0);
                                    expand(findViewById(R.id.toolbar), 0);
                                }
                            }

                        }
                        break;
                }
                // Applied after every event; an ImageView uses this matrix only when its scale
                // type is MATRIX.
                view.setImageMatrix(matrix);
                // Returning true keeps later events of the gesture coming to this listener.
                return true; // indicate event was handled
            }
        });
    }

    /**
     * Calculate spacing difference between two touch points
     * Determine finger spacing
     * @param event touch event
     * @return distance between finger touches
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // Straight-line distance between the first two pointers: points (100,100) and (400,500)
        // give 500.
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Obtain midpoint from two touch points
     * @param point converted from MotionEvent
     * @param event touch event
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Average of the first two pointers, used as the zoom pivot.
        point.set(x / 2, y / 2);
    }

    /**
     * Expand given view
     * @param view view to expand
     * @param height target height of the view, 0 or less to use the measured height
     */
    private void expand(final View view, int height) {
        //save the size for later
        int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        // Width exactly matches the parent and height is unspecified, so the measured height is
        // the view's natural content height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (height <= 0) {
            view.measure(widthSpec, heightSpec);
            height = view.getMeasuredHeight();
        }
        final int targetHeight = height;
        //we got the size, put the initial height size
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                //set progressively the height
                view.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        //set the animation speed, 1dp/ms
        a.setDuration((int) (height / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Collapse given view after pinch zooming
     * @param view view to collapse
     */
    private void collapse(final View view) {
        // Uses the height from the last layout pass as the starting size.
        final int initialHeight = view.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view is hidden instead of set to height 0; expand later resets
                // the height from 1.
                if(interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    //reduce the size progressively
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        //set the animation speed, 1dp/ms
        a.setDuration((int)(initialHeight/ view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The caller receives the remaining count and, when any images remain, the ids of the
        // first list element as the latest image.
        intent.putExtra(NUM_IMAGES_EXTRA, imageList.size());
        intent.putExtra(IMAGE_TYPE_EXTRA, imageType);
        if (imageList.size() > 0) {
            intent.putExtra(LATEST_IMAGE_ID_EXTRA, imageList.get(0).getId());
            intent.putExtra(LATEST_IMAGE_SSID_EXTRA, imageList.get(0).getSsid());
            intent.putExtra(LATEST_IMAGE_UUID_EXTRA, imageList.get(0).getUuid());
        }
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Adapter to display images of the mole
     */
    class ImageAdapter extends BaseAdapter {
        /**
         * Same list object as the activity's, so deletions there change what this adapter reports.
         */
        private ArrayList<Image> imageList;

        public ImageAdapter(ArrayList<Image> imageList) {
            this.imageList = imageList;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object getItem(int position) {
            return imageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports item id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_quicksnap, null);
                ViewHolder holder = new ViewHolder();
                // The holder's view is a TextView; the thumbnail is drawn as its top compound
                // drawable above the date text.
                holder.imageView = (TextView) convertView.findViewById(R.id.view);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            final Image image = imageList.get(position);
            if(image.getThumbnail() != null && image.getThumbnail().length > 0) {
                final Bitmap bMap = BitmapFactory.decodeByteArray(image.getThumbnail(), 0, image.getThumbnail().length);
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bMap);
                holder.imageView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }
            else if (image.getThumbnail() == null || image.getThumbnail().length == 0){
                // Without a thumbnail the cell is given the height of a thumbnail row (thumbnail,
                // text, and top and bottom margins) so the grid stays even, and any drawable left
                // from a recycled view is cleared.
                final int imgViewHeight = (int) getResources().getDimension(R.dimen.thumbnail_size)
                        + (int) getResources().getDimension (R.dimen.size_text)
                        + (int) getResources().getDimension(R.dimen.text_margin) * 2;
                holder.imageView.setHeight(imgViewHeight);
                holder.imageView.setCompoundDrawables(null, null, null, null);
            }
            // Whether the selection changes is read before setupImage replaces selectedImage; the
            // grid is refreshed only then, to move the highlight.
            convertView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check if start image is same to the selected image
                    boolean changeImage = selectedImage.getId() != image.getId();
                    setupImage(image);
                    if (changeImage) {
                        notifyDataSetChanged();
                    }
                }
            });
            final int margin = ((int) getResources().getDimension(R.dimen.text_margin));
            holder.imageView.setPadding(margin, margin, margin, margin);
            holder.imageView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
            holder.imageView.setText(DateUtil.getDate(image));
            // The highlight follows the selected image's id, so it moves as selectedImage changes
            // and the grid is redrawn.
            if (image.getId() == selectedImage.getId()) {
                holder.imageView.setBackgroundResource(R.drawable.border_selected_image_ab_compare);
                holder.imageView.setTextColor(Color.WHITE);
            }
            else {
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
                holder.imageView.setTextColor(Color.BLACK);
            }
            return convertView;
        }

        private class ViewHolder {
            protected TextView imageView;
        }

    }
}
