package com.wellelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.res.ResourcesCompat;

/**
 * A patient's spots: the patient's home screen after sign-in, and the screen a doctor reaches by
 * picking a patient. The list itself is a {@link WoundListFragment}; this screen adds the menu to
 * add spots (through the body map) and to delete them.
 */
public class WoundListActivity extends BaseActivity implements WoundListFragment.WoundListFragmentListner {

    private PatientDatabaseHandler patientDB;
    private WoundListFragment fragment;
    private Patient patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wound_list);
        menuDrawer = NavigationMenu.setup(this);

        patientDB = new PatientDatabaseHandler(this);
        patient = PageChangeClickListener.Current.getPatient(this);
        if (patient == null || patient.getIs_deleted()) {
            finish();
            return;
        }
        // Doctors see whose spots these are; patients see their own.
        if (LoginActivity.getRole() == User.Role.DOCTOR)
            setTitle(patient.getName());

        fragment = WoundListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();

        SubmissionUtils.showSuccessDialog(this);
        PushNotificationActivity.showNotification(this, getIntent());
        ReminderNotification.showNotification(this, getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (patientDB != null)
            patientDB.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A doctor's patient may have been deleted or archived while another screen was in front.
        if (LoginActivity.getRole() == User.Role.DOCTOR) {
            Patient current = patientDB.getPatient(patient);
            if (current == null || current.getIs_deleted())
                finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.patient_list, menu);
        MenuItem delete = menu.findItem(R.id.action_delete);
        if (ListViewAdapter.showDelete) {
            delete.setTitle(getString(R.string.done));
            delete.setIcon(null);
            menu.findItem(R.id.action_add).setVisible(false);
        } else {
            delete.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.delete, null));
            delete.setTitle(getString(R.string.delete));
            NavigationMenu.tint(menu, R.id.action_delete);
        }
        NavigationMenu.tint(menu, R.id.action_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuDrawer != null && menuDrawer.onOptionsItemSelected(item))
            return true;

        if (item.getItemId() == R.id.action_add) {
            // New spots are placed on the body map.
            Intent intent = new Intent(this, BodyMapActivity.class);
            intent.putExtra("task", BodyMapActivity.ADD);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.action_delete && fragment != null) {
            fragment.delete();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the delete mode first.
        if (ListViewAdapter.showDelete && fragment != null)
            fragment.delete();
        else
            super.onBackPressed();
    }

    /**
     * Takes a microscope photo that is matched to one of the patient's spots.
     */
    @Override
    public void startSmartSnap() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra(getString(R.string.smart_snap), true);
        intent.putExtra(getString(R.string.image_type), GalleryImage.Type.MICROIMAGE.ordinal());
        startActivity(intent);
    }

    public PatientDatabaseHandler getPatientDB() {
        return patientDB;
    }

    @Override
    protected void updateContent() {
        if (fragment != null && fragment.isAdded())
            fragment.updateWoundList(this);
    }

    @Override
    protected void showHelp() {
        GuideActivity.getHelpPromptForMenu(this, getString(R.string.help_patient_add_mole),
                findViewById(R.id.action_add), GuideActivity.ArrowPosition.right);
    }
}
