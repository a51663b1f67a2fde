package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One spot: its place on the body map and its checkups, newest first, each with its photos and
 * diagnosis. Opened from the spot list and the body map with the spot as the current wound, or
 * with its ssid (R.string.mole_id) and uuid as extras. For moles the photos of all checkups are
 * registered against each other, so each photo can be shown turned like the first one.
 */
public class WoundActivity extends BaseActivity {

    private Wound wound;
    private final List<Item> items = new ArrayList<>();
    private ListViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageRegistration registration;
    private int registeredImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!loadWound()) {
            finish();
            return;
        }

        adapter = new ListViewAdapter(this, R.layout.list_item_checkup, items);
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() ->
                HttpRequest.connectServer(this, new WoundListTask(this, swipeRefreshLayout, true)));

        showWound();
        // The body-map thumbnail opens the body map to move the spot.
        findViewById(R.id.wound_thumbnail).setOnClickListener(v ->
                startActivity(new Intent(this, BodyMapActivity.class).putExtra("task", BodyMapActivity.REPLACE)));
        // A finished sync broadcasts, and updateContent then shows the new data.
        HttpRequest.connectServer(this, new WoundListTask(this, swipeRefreshLayout, false));
    }

    /**
     * Back from another screen (a new diagnosis, photos), whose changes sent no sync broadcast
     * while this one was paused, the spot shows its current checkups and diagnoses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (Item item : items) {
            if (item instanceof ListItem)
                ((ListItem) item).finish();
        }
        items.clear();
    }

    /**
     * Finds the spot from the extras or the current wound, reads it again from the database and
     * makes it the current wound.
     *
     * @return false when there is no such spot or it was deleted
     */
    private boolean loadWound() {
        WoundDatabaseHandler woundDB = WoundDatabaseHandler.getInstance(this);
        Wound found = null;
        int ssid = getIntent().getIntExtra(getString(R.string.mole_id), -1);
        if (ssid > 0)
            found = woundDB.getMole(ssid);
        String uuid = getIntent().getStringExtra(getString(R.string.uuid));
        if (found == null && uuid != null)
            found = woundDB.getMole(getString(R.string.uuid), uuid);
        Wound current = PageChangeClickListener.Current.getWound(this);
        if (found == null && current != null) {
            found = woundDB.getMole(current.getSsid());
            if (found == null && current.getUuid() != null)
                found = woundDB.getMole(getString(R.string.uuid), current.getUuid());
        }
        if (found == null || found.getIs_deleted())
            return false;
        wound = found;
        PageChangeClickListener.Current.setWound(this, wound);
        return true;
    }

    /**
     * Shows the spot's header and rebuilds the checkup list.
     */
    private void showWound() {
        String name = wound.getTag();
        if (UserDatabaseUtil.isMissing(name))
            name = wound.getBody_site(this);
        setTitle(name);
        ((TextView) findViewById(R.id.wound_name)).setText(name);
        ((TextView) findViewById(R.id.wound_body_site)).setText(wound.getBody_site(this));
        int size = (int) getResources().getDimension(R.dimen.thumbnail_size);
        Bitmap thumbnail = BodyMapUtils.getBodymapThumbnail(this, wound, size, size, 1.0f);
        ((ImageView) findViewById(R.id.wound_thumbnail)).setImageBitmap(ImageUtils.createCircularBorderedBitmap(this, thumbnail));

        boolean general = wound.getType() == Mole.TYPE_GENERAL;
        boolean mole = wound.getType() == Mole.TYPE_MOLE;
        items.clear();
        for (Checkup checkup : CheckupDatabaseHandler.getInstance(this).getCheckupList(wound))
            items.add(new CheckupListItem(this, checkup, general, mole));
        if (items.isEmpty())
            items.add(new PlaceholderListItem(this, getString(R.string.placeholder_checkup)));
        adapter.notifyDataSetChanged();

        if (WelleLorApplication.isDermTech())
            RecordsDetailView.updateSubmitButton(this, DiagnosisDatabaseHandler.getInstance(this).getLastDiagnosisStatus(wound));

        registerImages();
        showRotation();
    }

    /**
     * Registers the microscope photos of a mole against its first photo, again whenever their
     * number changed. When done, the registration calls {@link #showRotation()}.
     */
    private void registerImages() {
        if (wound.getType() != Mole.TYPE_MOLE)
            return;
        List<Image> images = ImageDatabaseHandler.getInstance(this).getImageList(wound, GalleryImage.Type.MICROIMAGE.ordinal());
        if (images.size() < 2 || images.size() == registeredImages)
            return;
        registeredImages = images.size();
        try {
            registration = new ImageRegistration(this, images);
        } catch (LinkageError e) {
            // The native registration library is missing on this platform: photos stay unturned.
            registration = null;
            ParseUtils.log(this, "image registration not available: " + e);
        }
    }

    /**
     * Turns the photos of every checkup row by the angles the registration found.
     */
    public void showRotation() {
        if (registration == null)
            return;
        for (Item item : items) {
            if (item instanceof CheckupListItem)
                ((CheckupListItem) item).register(registration);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (wound == null)
            return false;
        menu.add(Menu.NONE, R.id.action_add, 0, R.string.take_photos)
                .setIcon(android.R.drawable.ic_menu_camera)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, R.id.action_reminder, 1, R.string.reminder_settings);
        menu.add(Menu.NONE, R.id.action_compare, 1, R.string.compare);
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            menu.add(Menu.NONE, R.id.action_diagnosis, 1, R.string.addDiagnosis);
        // Doctors may delete any spot, patients only the spots they may edit.
        if (LoginActivity.getRole() == User.Role.DOCTOR || wound.isCan_edit())
            menu.add(Menu.NONE, R.id.action_delete, 2, R.string.delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_add) {
            // Moles are followed with microscope photos, other spots with overview photos.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra(getString(R.string.image_type), wound.getType() == Mole.TYPE_MOLE
                    ? GalleryImage.Type.MICROIMAGE.ordinal() : GalleryImage.Type.CLINICAL.ordinal());
            startActivity(intent);
        } else if (id == R.id.action_reminder) {
            startActivity(new Intent(this, ReminderActivity.class));
        } else if (id == R.id.action_compare) {
            startActivity(new Intent(this, ImageCompareSelectionActivity.class));
        } else if (id == R.id.action_diagnosis) {
            // A doctor diagnoses the newest checkup when it has photos and no diagnosis yet;
            // otherwise the spot as seen today without photos: a checkup not made yet (ssid 0),
            // for which the diagnosis screen makes the spot's checkup of today (CameraTask).
            CheckupDatabaseHandler checkupDB = CheckupDatabaseHandler.getInstance(this);
            Checkup checkup = checkupDB.getLastCheckup(wound.getSsid());
            boolean withImages = checkup != null && checkupDB.checkupHasImage(checkup.getSsid())
                    && !checkupDB.checkupHasDiagnosis(checkup.getSsid(), false);
            if (!withImages) {
                checkup = new Checkup();
                checkup.setMole_id(wound.getSsid());
            }
            PageChangeClickListener.Current.setCheckup(this, checkup);
            startActivity(new Intent(this, DiagnosisActivity.class)
                    .putExtra(DiagnosisActivity.IS_ADD_DIAGNOSIS, true)
                    .putExtra(DiagnosisActivity.IS_CHECKUP_WITHOUT_IMAGES, !withImages));
        } else if (id == R.id.action_delete) {
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(R.string.delete)
                    .setMessage(getTitle())
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.delete, (dialog, which) ->
                            HttpRequest.connectServer(this, new DeleteListener(this, wound).new DeleteTask()))
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void updateContent() {
        if (loadWound())
            showWound();
        else
            finish();
    }

    @Override
    protected void showHelp() {
        GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_patient_analyze_mole),
                findViewById(R.id.action_add), GuideActivity.ArrowPosition.right);
    }
}
