/*
 * Lets the user pick a pharmacy on a Google map and hands it back to the calling activity as a
 * result. onCreate reads the intent extras and wires the search field and choose button, then
 * setupDialogBox starts the first search either at once or after the user confirms. Each search
 * runs SearchPharmacyListTask on the thread pool; the task fetches JSON, parses it into
 * PharmacyInfo objects, and on the UI thread replaces pharmacyList and redraws the markers. A
 * marker click finds its pharmacy in pharmacyList by exact coordinates and sets chosenPharmacy,
 * which the choose button packs into the result intent. moveMapLocation and setPharmacyMarkers
 * rely on mMap having been set by onMapReady.
 */
package com.wellelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private GoogleMap mMap;
    /**
     * patientID is built with String.valueOf on an int extra, so a missing extra gives "-1", never
     * null or empty.
     */
    String enteredAddress, postalCode, city, currentLocationPostalCode, patientID;
    boolean newAccount;
    private static int PERMISSION_REQUEST_FINE_LOCATION=101;
    ImageButton searchButton;
    EditText searchPharmacyEditText;
    TextView pharmacyTitleTextView, pharmacyAddressTextView;
    LinearLayout selectedPharmacyLayout;
    Button choosePharmacyBtn;
    FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Replaced wholesale by every finished search; matchPharmacyID indexes into it, so its order
     * must match what the markers were drawn from.
     */
    protected List<PharmacyInfo> pharmacyList = new ArrayList<>();
    PharmacyInfo chosenPharmacy;
    /**
     * The marker currently shown in the app colour; it is set back to red when another marker is
     * clicked and cleared when markers are redrawn.
     */
    Marker lastClicked;
    /**
     * Markers drawn for the current pharmacyList, kept so the next search can remove them.
     */
    List<Marker> pharmacyMarkers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs.
        mapFragment.getMapAsync(this);

        searchButton = findViewById(R.id.searchButton);
        searchPharmacyEditText = findViewById(R.id.enterAddressEditText);
        pharmacyTitleTextView = findViewById(R.id.pharmacyTitle);
        pharmacyAddressTextView = findViewById(R.id.pharmacyAddress);
        selectedPharmacyLayout = findViewById(R.id.selectedPharmacyLayout);
        choosePharmacyBtn = findViewById(R.id.choosePharmacy);
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(MapsActivity.this);

        city = getIntent().getStringExtra("city");
        postalCode = getIntent().getStringExtra("postalCode");
        patientID = String.valueOf(getIntent().getIntExtra("patientID", -1));
        // Decides in setupDialogBox whether the user must confirm before searching.
        newAccount = getIntent().getBooleanExtra("NewPatientRegistration",false);

        // Starts the first search, either immediately or after the dialog's Select button.
        setupDialogBox();

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enteredAddress = searchPharmacyEditText.getText().toString();
                moveMapLocation(enteredAddress);
                // The typed text is sent as the zip query value, because every task built in this
                // activity passes true for postal_code_search.
                new SearchPharmacyListTask(city, enteredAddress, patientID, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        searchPharmacyEditText.addTextChangedListener(searchListener);

        choosePharmacyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Each field goes under the same string-resource key used to read it from the
                // JSON, and the whole object goes under selected_pharmacy, which needs
                // PharmacyInfo to be Serializable or Parcelable. chosenPharmacy is only set by a
                // marker click that matched a listed pharmacy.
                intent.putExtra(getString(R.string.store_name),chosenPharmacy.getStoreName());
                intent.putExtra(getString(R.string.address1),chosenPharmacy.getAddress1());
                intent.putExtra(getString(R.string.city_name),chosenPharmacy.getCity());
                intent.putExtra(getString(R.string.state_name),chosenPharmacy.getState());
                intent.putExtra(getString(R.string.zip_code),chosenPharmacy.getZipCode());
                intent.putExtra(getString(R.string.pharmacy_latitude),chosenPharmacy.getLatitude());
                intent.putExtra(getString(R.string.pharmacy_longitude),chosenPharmacy.getLongitude());
                intent.putExtra(getString(R.string.pharmacyID),chosenPharmacy.getPharmacyID());
                intent.putExtra(getString(R.string.pharmacyPrimaryPhone),chosenPharmacy.getPrimaryPhone());
                intent.putExtra(getString(R.string.selected_pharmacy),chosenPharmacy);
                setResult(RESULT_OK, intent);
                finish();
            }
        });


    }

    protected void setupDialogBox(){
        // New registrations search straight away; an existing patient must confirm replacing the
        // current pharmacy, and Cancel finishes with RESULT_CANCELED and an empty intent.
        if(newAccount){
            checkLocationPermission();
        }else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Select a new location?");
            alertDialogBuilder.setMessage("Select a new pharmacy location to replace the existing location.");
            // With cancel turned off, back or an outside tap cannot dismiss the dialog, so one of
            // the two buttons decides what happens.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    checkLocationPermission();
                }
            });
            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    private TextWatcher searchListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the whole field rather than the changed span. A search fires only when the
            // length is exactly 5: typing "90210" triggers on the fifth character, a sixth
            // character does not, and deleting back to five triggers again.
            String searchText = searchPharmacyEditText.getText().toString();
            if ((searchText.length() > 0))
            {
                // A five-character entry is searched as a complete ZIP code
                if(searchText.length() == 5) {
                    // Disabling the field blocks further edits while the search runs;
                    // onPostExecute enables it again whether or not the search succeeded.
                    searchPharmacyEditText.setEnabled(false);
                    moveMapLocation(searchText);
                    new SearchPharmacyListTask(city, searchText, patientID, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    hideKeyboard();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected void hideKeyboard(){
        InputMethodManager inputMethodManager = null;
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (searchPharmacyEditText != null && inputMethodManager != null)
        {
            // Uses the search field's window token so the keyboard closes after an automatic ZIP
            // search.
            inputMethodManager.hideSoftInputFromWindow(searchPharmacyEditText.getWindowToken(), 0);
        }
    }


    public void checkLocationPermission()
    {
        // Does not read the device location; getCurrentLocation only searches by postal code.
        getCurrentLocation();
    }

    @SuppressWarnings("MissingPermission")
    public void getCurrentLocation()
    {
        // Uses the postalCode field as it is at call time, which is the intent's value unless
        // onMapReady has already replaced it.
        new SearchPharmacyListTask(city, postalCode, patientID, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void moveMapLocation(String address){
        Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        try{
            // Asks for at most one match; an empty list shows a toast and leaves the camera where
            // it was.
            List<Address> addressList = geocoder.getFromLocationName(address, 1);
            if(!(addressList.size()>0)) {
                //Show error to the user
                Toast.makeText(getApplicationContext(), R.string.error_not_available_region, Toast.LENGTH_SHORT).show();
                return;
            }
            Address addr = addressList.get(0);
            LatLng locatedPlace = new LatLng(addr.getLatitude(),addr.getLongitude());
            // Zoom level 12 frames roughly a city area around the first match.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locatedPlace, 12f));
        }catch(IOException e){
            // On IOException the camera does not move and the user sees no message; only the log
            // records it.
            ParseUtils.log(this,e,getClass(),"Exception moving camera to location "+address,"", ParseUtils.ActionType.none,"","");
        }

    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Moves the camera to the patient's postal code and listens for marker clicks.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Existing patients are centred on the postal code from their stored record, which
        // overrides the intent extra.
        if (!newAccount) {
            PatientDatabaseHandler db = new PatientDatabaseHandler(this.getApplicationContext());
            postalCode = PageChangeClickListener.Current.getPatient(this.getApplicationContext(), db).getPostal_code();
        }
        moveMapLocation(postalCode);

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Only one marker is highlighted at a time: the previous one goes back to default
                // red and the clicked one takes the app colour's hue.
                if (lastClicked != null){
                    lastClicked.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                }
                marker.setIcon(getMarkerIcon(Utils.getAppColor(MapsActivity.this)));
                // Exact double equality works because pharmacy markers are built from these same
                // coordinates. A marker with no match (index -1) is still highlighted, but the
                // panel and chosenPharmacy keep their earlier values.
                int index = matchPharmacyID(marker.getPosition().latitude,marker.getPosition().longitude);
                if (index != -1){
                    chosenPharmacy = pharmacyList.get(index);
                    selectedPharmacyLayout.setVisibility(View.VISIBLE);
                    pharmacyTitleTextView.setText(chosenPharmacy.getStoreName());
                    String pharmacyAddress = chosenPharmacy.getAddress1() + ", "
                            + chosenPharmacy.getCity() + ", "
                            + chosenPharmacy.getState() + " "
                            + chosenPharmacy.getZipCode() + ", United States";
                    pharmacyAddressTextView.setText(pharmacyAddress);
                }
                lastClicked = marker;
                // Returning false lets the map run its default click behaviour as well.
                return false;
            }
        });
    }

    /**
     * Only the hue survives, because defaultMarker takes a single hue value. For example, opaque
     * blue 0xFF0000FF gives hsv[0] = 240, and its saturation and brightness are dropped.
     */
    public BitmapDescriptor getMarkerIcon(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Returns the first index whose coordinates exactly equal the arguments, or -1 when none match
     * or the list is empty.
     */
    public int matchPharmacyID(double latitude, double longitude){
        int pharmacyIndex = -1;
        for(int count=0;count<pharmacyList.size();count++){
            if(pharmacyList.get(count).getLatitude() == latitude && pharmacyList.get(count).getLongitude() == longitude){
                pharmacyIndex = count;
                break;
            }
        }
        return pharmacyIndex;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        // Each call replaces the idle listener. After that, every time the camera stops moving, a
        // "New Position" marker is added at the camera target; these markers are not in
        // pharmacyMarkers, so a redraw does not remove them.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng latLng = mMap.getCameraPosition().target;
                Marker mLocationMarker = mMap.addMarker(new MarkerOptions().position(latLng).title("New Position"));

            }
        });
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Runs one pharmacy search. The request and parsing run off the UI thread into its own results
     * list, which is handed to the activity only in onPostExecute.
     */
    public class SearchPharmacyListTask extends AsyncTask<Void, Void, Boolean> {
        Context context;
        private String city, postalCode, patientID;
        private boolean postal_code_search;
        String url;
        private final List<PharmacyInfo> results = new ArrayList<>();

        /**
         * A positive user ID from the current session overrides the patientID argument.
         */
        public SearchPharmacyListTask(String city, String postalCode, String patientID) {
            this.city = city;
            this.postalCode = postalCode;
            this.patientID = patientID;
            int userId = PageChangeClickListener.Current.getUserId(MapsActivity.this);
            if (userId > 0) {
                this.patientID = String.valueOf(userId);
            }
        }


        public SearchPharmacyListTask(String city, String postalCode, String patientID, boolean postal_code_search){
            this.city = city;
            this.postalCode = postalCode;
            this.patientID = patientID;
            int userId = PageChangeClickListener.Current.getUserId(MapsActivity.this);
            if (userId > 0) {
                this.patientID = String.valueOf(userId);
            }
            // The three-argument constructor leaves this false, which selects the patient-ID query
            // whenever patientID is non-empty.
            this.postal_code_search = postal_code_search;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the progress indicator appears
            // before the request starts.
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            String pharmacyURLString;

            // Both branches share the same endpoint and differ only in the query. Only the ZIP
            // value is passed through Uri.encode, so "90210 " becomes "90210%20".
            if (patientID != null && !patientID.equals("") && !postal_code_search) {
                pharmacyURLString = WelleLorApplication.BASE_URL + getString(R.string.url_pharmacy_search);
                pharmacyURLString += "?" + getString(R.string.patient_id) + "=" + this.patientID;
            } else {
                pharmacyURLString = WelleLorApplication.BASE_URL + getString(R.string.url_pharmacy_search);
                pharmacyURLString += "?" + getString(R.string.zip) + "=" + Uri.encode(this.postalCode);
            }

            JSONObject responseObject = null;
            boolean valid = true;

            // A null response counts as a failure; it leaves results empty, so the map is cleared
            // of pharmacy markers.
            responseObject = HttpRequest.get(MapsActivity.this, pharmacyURLString, true);
            // Results replace the list in onPostExecute whatever the response, so a failed request
            // leaves no pharmacies to draw or match.

            if (responseObject != null) {
                try {

                    // Expects the items under object.Items. A missing key or malformed item throws
                    // JSONException, but items parsed before the throw stay in results and are
                    // still drawn.
                    JSONObject jsonItemObject = responseObject.getJSONObject("object");

                    JSONArray jsonArray = jsonItemObject.getJSONArray("Items");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        PharmacyInfo pharmacyInfo = new PharmacyInfo();

                        pharmacyInfo.setPharmacyID(jsonObject.optString(getString(R.string.pharmacyID)));
                        pharmacyInfo.setStoreName(jsonObject.optString(getString(R.string.store_name)));
                        pharmacyInfo.setAddress1(jsonObject.optString(getString(R.string.address1)));
                        pharmacyInfo.setCity(jsonObject.optString(getString(R.string.city_name)));
                        pharmacyInfo.setState(jsonObject.optString(getString(R.string.state_name)));
                        pharmacyInfo.setZipCode(jsonObject.optString(getString(R.string.zip_code)));
                        // optDouble returns NaN for a missing or non-numeric value. NaN never
                        // equals anything, so such entries escape isDuplicate and can never be
                        // matched by a marker click.
                        pharmacyInfo.setLatitude(jsonObject.optDouble(getString(R.string.pharmacy_latitude)));
                        pharmacyInfo.setLongitude(jsonObject.optDouble(getString(R.string.pharmacy_longitude)));
                        pharmacyInfo.setPrimaryPhone(jsonObject.optString(getString(R.string.pharmacyPrimaryPhone)));

                        // contains relies on PharmacyInfo.equals. isDuplicate also drops any entry
                        // at the same coordinates as an earlier one, which keeps the coordinate
                        // lookup in matchPharmacyID unambiguous.
                        if (!results.contains(pharmacyInfo))
                        {  if (!isDuplicate(pharmacyInfo))
                            results.add(pharmacyInfo);
                        }
                    }
                } catch (JSONException e) {
                    ParseUtils.log(MapsActivity.this, e, getClass(), "Exception parsing pharmacy search response", "", ParseUtils.ActionType.none, "", "");
                    valid = false;
                }
            } else {
                valid = false;
            }
            return valid;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread, so the views and the activity's lists can be touched safely
            // here.
            HttpRequest.showProgress(findViewById(R.id.swipeRefreshLayout), false);
            findViewById(R.id.searchLayout).setVisibility(View.VISIBLE);
            searchPharmacyEditText.setEnabled(true);
            // Clear and addAll run on every outcome, so a failed search leaves an empty list
            // rather than the previous results.
            pharmacyList.clear();
            pharmacyList.addAll(results);
            if (!success) {
                Toast.makeText(MapsActivity.this, R.string.error_try_again, Toast.LENGTH_SHORT).show();
            }
            setPharmacyMarkers();
        }

        /**
         * A linear scan, so checking n items costs O(n²) comparisons in total.
         */
        public boolean isDuplicate(PharmacyInfo pharmacyInfo){
            for(int count=0;count<results.size();count++){
                if(results.get(count).getLatitude() == pharmacyInfo.getLatitude() && results.get(count).getLongitude() == pharmacyInfo.getLongitude()){
                    return true;
                }
            }
            return false;
        }

        public void setPharmacyMarkers(){
            for (Marker marker : pharmacyMarkers) {
                // Forgetting lastClicked stops the next click from recolouring a marker that has
                // been removed; chosenPharmacy and the details panel are left as they were.
                if (marker.equals(lastClicked)) {
                    lastClicked = null;
                }
                marker.remove();
            }
            pharmacyMarkers.clear();
            for(int count=0;count<pharmacyList.size();count++){
                double latitude = pharmacyList.get(count).getLatitude();
                double longitude = pharmacyList.get(count).getLongitude();
                LatLng latlng = new LatLng(latitude,longitude);
                // The default marker is red, the same colour the click listener restores for a
                // marker that is no longer selected.
                pharmacyMarkers.add(mMap.addMarker(new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.defaultMarker())));
            }
        }
    }

}
