package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen view of the current image. Opened from a checkup row it shows that checkup's photos
 * (all of them for general dermatology, otherwise the microscope photos), one at a time, changed
 * by swiping; each photo is turned by its angle from the "rotation" extra, which lists the angles
 * of all the spot's microscope photos. A full-size photo not stored yet is downloaded first.
 */
public class ImageViewActivity extends BaseActivity {

    private List<Image> images;
    private int index;
    private float[] rotation;
    private int firstImagePosition;
    private boolean isSpotTypeMole;
    private ImageView imageView;
    private TextView dateView;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imageView = findViewById(R.id.imageView);
        dateView = findViewById(R.id.image_date);
        progressBar = findViewById(R.id.progressBar);

        Image image = PageChangeClickListener.Current.getImage(this);
        if (image == null || image.getIs_deleted()) {
            finish();
            return;
        }
        rotation = getIntent().getFloatArrayExtra("rotation");
        isSpotTypeMole = getIntent().getBooleanExtra("IS_SPOT_TYPE_MOLE", false);
        images = new ArrayList<>();
        Checkup checkup = PageChangeClickListener.Current.getCheckup(this);
        // Only a checkup row passes these extras; other screens show the single current image.
        if (getIntent().hasExtra("IS_GENERAL_DERMATOLOGY") && checkup != null) {
            boolean general = getIntent().getBooleanExtra("IS_GENERAL_DERMATOLOGY", false);
            for (Image checkupImage : ImageDatabaseHandler.getInstance(this).getImageListAll(checkup)) {
                if (general || checkupImage.getImage_type() == GalleryImage.Type.MICROIMAGE)
                    images.add(checkupImage);
            }
            firstImagePosition = CheckupDatabaseHandler.getInstance(this).getFirstImagePosition(checkup);
        }
        index = 0;
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).getSsid() == image.getSsid())
                index = i;
        }
        if (images.isEmpty())
            images.add(image);

        final GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY) || images.size() < 2)
                    return false;
                // Swiping left shows the next photo, swiping right the previous one.
                index = (index + (velocityX < 0 ? 1 : images.size() - 1)) % images.size();
                showImage();
                return true;
            }
        });
        imageView.setOnTouchListener((v, event) -> swipe.onTouchEvent(event));

        showImage();
    }

    /**
     * Shows the photo at the current index, read again from the database. Until its full size is
     * stored, the thumbnail is shown and the full size is downloaded.
     */
    private void showImage() {
        Image image = ImageDatabaseHandler.getInstance(this).getImage(images.get(index));
        if (image == null || image.getIs_deleted()) {
            finish();
            return;
        }
        images.set(index, image);
        PageChangeClickListener.Current.setImage(this, image);

        byte[] bytes = image.getFullsize();
        boolean fullsize = bytes != null && bytes.length > 0;
        if (!fullsize)
            bytes = image.getThumbnail();
        Bitmap bitmap = bytes != null && bytes.length > 0 ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
        imageView.setImageBitmap(bitmap);
        if (fullsize) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            HttpRequest.connectServer(this, new ImageViewTask(this, progressBar, image));
        }

        // The angles are indexed like the spot's microscope photos, newest checkup first.
        int position = firstImagePosition;
        for (int i = 0; i < index; i++)
            if (images.get(i).getImage_type() == GalleryImage.Type.MICROIMAGE)
                position++;
        boolean turn = rotation != null && image.getImage_type() == GalleryImage.Type.MICROIMAGE && position < rotation.length;
        imageView.setRotation(turn ? rotation[position] : 0);

        String date = DateUtil.getDate(image);
        dateView.setText(images.size() > 1 ? date + "  " + (index + 1) + "/" + images.size() : date);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The ABCD self exam is done on a microscope photo of a mole.
        if (images != null && isSpotTypeMole && PageChangeClickListener.Current.getCheckup(this) != null
                && images.get(index).getImage_type() == GalleryImage.Type.MICROIMAGE)
            menu.add(Menu.NONE, R.id.action_self_exam, 0, R.string.title_self_exam)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The photo, or its whole checkup, may be deleted by who may edit the spot.
        Wound wound = PageChangeClickListener.Current.getWound(this);
        if (images != null && (LoginActivity.getRole() == User.Role.DOCTOR || (wound != null && wound.isCan_edit()))) {
            menu.add(Menu.NONE, R.id.action_delete, 1, R.string.delete_photo);
            if (PageChangeClickListener.Current.getCheckup(this) != null)
                menu.add(Menu.NONE, R.id.action_delete_checkup, 2, R.string.delete_checkup);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_self_exam) {
            startActivity(new Intent(this, ABCDActivity.class));
            return true;
        } else if (item.getItemId() == R.id.action_delete || item.getItemId() == R.id.action_delete_checkup) {
            // DeleteListener finishes this screen once the photo or checkup is deleted.
            boolean photo = item.getItemId() == R.id.action_delete;
            DeleteListener listener = photo ? new DeleteListener(this, images.get(index))
                    : new DeleteListener(this, PageChangeClickListener.Current.getCheckup(this));
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(photo ? R.string.delete_photo : R.string.delete_checkup)
                    .setMessage(dateView.getText())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.delete, (dialog, which) -> HttpRequest.connectServer(this, listener.new DeleteTask()))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the full-size photo has been downloaded.
     */
    @Override
    protected void updateContent() {
        if (images != null)
            showImage();
    }
}
