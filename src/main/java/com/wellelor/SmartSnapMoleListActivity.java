/*
 * Shows a newly captured mole photo, runs it through the TensorFlow Lite classifier to get a
 * feature vector, and lists existing moles ordered by how close their cached image vectors are to
 * it. onCreate reads the image path and builds the classifier before setView, which decodes the
 * image, fills currentImageVector and then calls setupMoleList. setupMoleList has the cached
 * results re-sorted by Euclidean distance, writes the sorted list back to SmartSnapCache, and
 * turns it into one list item per distinct mole. The activity ends with RESULT_OK and
 * currentImageVector in the result, either through setMole from a row's assign button or after a
 * new spot is placed on the body map.
 */
package com.wellelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

public class SmartSnapMoleListActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "SMART_SNAP";

    public static final String IMAGE_VECTOR_DATA_EXTRA = "SMART_SNAP_IMAGE_VECTOR_DATA";
    public static final String MOLE_IMAGE_PATH = "mole_image_path";

    public static final String EXTRA_LIST_ITEM_ORDER = "EXTRA_LIST_ITEM_ORDER";
    public static final String EXTRA_IMAGE_ORDER = "EXTRA_IMAGE_ORDER";

    /**
     * Request code for the body map launch; onActivityResult only acts on results carrying this
     * same code.
     */
    private final int bodyMapRequestCode = 101;

    private ListView moleListView;
    private ImageView moleImage;
    private Button newSpotButton;
    private Button retakeButton;
    /**
     * Row 0 of the classifier output for the current image; each saved vector is compared against
     * it, and it is returned in every result intent.
     */
    private float[] currentImageVector;
    private String moleImagePath;

    private TensorFlowLiteClassifier classifier;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smart_snap_mole_list);
        moleListView = this.findViewById(R.id.smart_snap_mole_list);
        moleImage = this.findViewById(R.id.smart_snap_mole_image);
        newSpotButton = this.findViewById(R.id.smart_snap_new_spot_button);
        retakeButton = this.findViewById(R.id.retake_button);

        // The image path comes from the launching intent and is decoded in setView.
        moleImagePath = this.getIntent().getStringExtra(MOLE_IMAGE_PATH);

        // If the model fails to load, the exception is only logged and classifier stays null.
        try {
            classifier = new TensorFlowLiteClassifier(this);
        } catch (IOException e) {
            ParseUtils.log(this, e, this.getClass(),
                "Caught exception while creating instance of tflite model. Exception is: " + e.getMessage(),
                -1, "", ParseUtils.ActionType.none, SyncEntity.Type.OTHER);
        }

        // Runs after the views and classifier are set up, because setView uses both.
        setView();
    }

    /**
     * Gather results and features for current SmartSnap
     */
    private void setView() {
        final Bitmap image = BitmapFactory.decodeFile(moleImagePath);
        moleImage.setImageBitmap(image);
        // The classifier returns a 2D array, and only its first row is kept as the vector.
        currentImageVector = runInferenceOnImage(image)[0];

        setupMoleList();

        // Set the onclick listeners for the buttons
        newSpotButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
    }


    /**
     * Pulls existing moles from the cache, orders them by distance to the current image
     * and hands one item per mole to the adapter
     */
    private void setupMoleList()
    {
        List<SmartSnapImageResult> smartSnapImageResults = SmartSnapCache.getInstance().getSmartSnapImageResults();

        // With no cached results, the "no existing spots" text is shown and the list is hidden.
        if (smartSnapImageResults == null || smartSnapImageResults.size() == 0) {
            findViewById(R.id.no_existing_spots_text_view).setVisibility(View.VISIBLE);
            findViewById(R.id.add_to_existing_spot_text_view).setVisibility(View.GONE);
            moleListView.setVisibility(View.GONE);
            return;
        }

        // This replaces the cache's list with a distance-sorted copy, so the list read again below
        // comes back closest first.
        calculateEuclideanDistances(smartSnapImageResults);

        WoundDatabaseHandler woundDBHandler = WoundDatabaseHandler.getInstance(this);


        List<SmartSnapImageResult> savedMoles = SmartSnapCache.getInstance().getSmartSnapImageResults();
        HashSet<Integer> doNotDuplicateIdSet = new HashSet<>();
        HashSet<String> doNotDuplicateUuidSet = new HashSet<>();
        List<Item> moleList = new ArrayList<>();
        for (SmartSnapImageResult savedMole : savedMoles) {
            // Because && binds tighter than ||, moles with a positive id are deduplicated by id
            // and others by uuid, so only the nearest image of each mole is used.
            if (savedMole.getMole_id() > 0 && !doNotDuplicateIdSet.contains(savedMole.getMole_id())
                    || (savedMole.getMole_id() <= 0 && !doNotDuplicateUuidSet.contains(savedMole.getMole_uuid()) ))  {
                Log.i(TAG, "adding a mole to the list view " + + savedMole.getEuclideanDistance() + "     "+ savedMole.getMole_id()+ " " +savedMole.getImage_uuid());
                doNotDuplicateIdSet.add(savedMole.getMole_id());
                doNotDuplicateUuidSet.add(savedMole.getMole_uuid());
                // Lookup is by id first, then by uuid; moles found neither way are skipped, but
                // their id and uuid stay marked as seen.
                Wound mole = woundDBHandler.getMole(savedMole.getMole_id());
                if (mole == null) {
                    mole = woundDBHandler.getMole(this.getString(R.string.uuid), savedMole.getMole_uuid());
                }
                if (mole != null) {
                    // itemOrder is the 1-based position among the added rows, so numbering has no
                    // gaps; imageOrder is the mole's index in the sorted cache list.
                    moleList.add(new SmartSnapMoleListItem(this, mole, savedMole.getImage(), moleList.size()+1, savedMoles.indexOf(savedMole)));
                }
            }
        }

        ListViewAdapter moleListAdapter = new ListViewAdapter(this, R.layout.list_item_smart_snap_mole, moleList);
        // showDelete is a static flag, so it is set before the adapter is attached.
        ListViewAdapter.showDelete = false;
        SmartSnapMoleListItem.setClickable(true);
        moleListView.setAdapter(moleListAdapter);
        moleListAdapter.notifyDataSetChanged();
    }



    /**
     * Called by a row's assign button; it returns the chosen mole's uuid and ssid, its list and
     * image positions, and the current vector to the caller, then closes.
     */
    public void setMole(Wound mole, int itemOrder, int imageOrder)
    {
        Intent newMole = new Intent();

        newMole.putExtra(this.getString(R.string.mole_uuid), mole.getUuid());
        newMole.putExtra(this.getString(R.string.mole_ssid), mole.getSsid());
        newMole.putExtra(EXTRA_LIST_ITEM_ORDER, itemOrder);
        newMole.putExtra(EXTRA_IMAGE_ORDER, imageOrder);
        newMole.putExtra(IMAGE_VECTOR_DATA_EXTRA, currentImageVector);

        setResult(RESULT_OK, newMole);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and other request codes are ignored, so the activity stays open.
        if (requestCode == bodyMapRequestCode && resultCode == RESULT_OK) // Add mole
        {
            // Return a newly placed marker
            String moleUuid = data.getStringExtra(this.getString(R.string.mole_uuid));
            // ssid falls back to -1 when the body map sent none; unlike setMole, no order extras
            // are added.
            int moleSsid = data.getIntExtra(this.getString(R.string.mole_ssid), -1);
            Intent newMole = new Intent();
            newMole.putExtra(this.getString(R.string.mole_uuid), moleUuid);
            newMole.putExtra(this.getString(R.string.mole_ssid), moleSsid);
            newMole.putExtra(IMAGE_VECTOR_DATA_EXTRA, currentImageVector);
            setResult(RESULT_OK, newMole);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.smart_snap_new_spot_button) {
                // Opens the body map in add mode for a result, which comes back through
                // onActivityResult.
                Intent bodyMapIntent = new Intent(this, BodyMapActivity.class);
                bodyMapIntent.putExtra("task", BodyMapActivity.ADD);
                bodyMapIntent.putExtra("requestCode", BodyMapActivity.SMART_SNAP_REQUEST);
                startActivityForResult(bodyMapIntent, bodyMapRequestCode);
        } else if (v.getId() == R.id.retake_button) {
            onBackPressed();
        }
    }


    private float[][] runInferenceOnImage(Bitmap image) {
        // The model input is a 96x96 bitmap, scaled without filtering.
        Bitmap resizedImage = Bitmap.createScaledBitmap(image,
                96,
                96,
                false
        );
        return classifier.recognizeImage(resizedImage);
    }


    private void calculateEuclideanDistances(List<SmartSnapImageResult> savedImageVectors) {
        if (savedImageVectors.size() == 0) {
            return;
        }

        for (SmartSnapImageResult moleData : savedImageVectors) {
            // Results with an empty vector keep whatever distance they already had.
            if (moleData.getVector().length > 0) {
                float distance = calculateDistance(moleData.getVector());
                moleData.setEuclideanDistance(distance);
                Log.i(TAG, "measured distance: " + distance);
            }
        }
        // Orders by ascending distance and places vector-less results last, whatever distance they
        // hold.
        PriorityQueue<SmartSnapImageResult> priorityQueue = new PriorityQueue<>(savedImageVectors.size(), new Comparator<SmartSnapImageResult>() {
            @Override
            public int compare(SmartSnapImageResult lhs, SmartSnapImageResult rhs)
            {
                // Results without vector data are placed after the others.
                if (lhs.getVector().length == 0 && rhs.getVector().length == 0) {
                    return 0;
                } else if (lhs.getVector().length == 0) {
                    return 1;
                } else if (rhs.getVector().length == 0) {
                    return -1;
                }

                return Float.compare(lhs.getEuclideanDistance(), rhs.getEuclideanDistance());
            }
        });

        priorityQueue.addAll(savedImageVectors);
        List<SmartSnapImageResult> newSavedImageVectors = new ArrayList<>();
        // Polling once per element drains the queue in sorted order; the new list then replaces
        // the cached one.
        for (int i = 0; i < savedImageVectors.size(); i++) {
            newSavedImageVectors.add(priorityQueue.poll());
        }
        SmartSnapCache.getInstance().setSmartSnapImageResults(newSavedImageVectors);
    }

    /**
     * Returns the Euclidean distance to currentImageVector over savedVector's length, so
     * currentImageVector must be at least that long. For example, a current [1,2] against a saved
     * [4,6] gives sqrt(9+16) = 5.
     */
    private float calculateDistance(float[] savedVector) {
        if (savedVector.length == 0) {
            // An empty vector gives 1.0, though calculateEuclideanDistances only calls this for
            // non-empty vectors.
            return 1.0f;
        }
        float sum = 0;
        for (int i = 0; i < savedVector.length; i++) {
             sum += (float) Math.pow(currentImageVector[i] - savedVector[i], 2.0);
        }
        return (float) Math.sqrt(sum);
    }
}
