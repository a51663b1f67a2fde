/*
 * Lets the user pick a pharmacy from a server search and hands the choice back to the calling
 * activity as its result. onCreate starts one SearchPharmacyListTask with the city and postal code
 * from the intent, then checks location permission. Once the location step ends, whether it is
 * granted, denied or finds no location, another task usually runs, using a geocoded postal code
 * when one was found. Each task fetches and parses the list off the UI thread, then onPostExecute
 * merges its pharmacies into the shared pharmacies list without duplicates and rebinds the list
 * view. Tapping a row puts that pharmacy's fields and the object itself into the result intent and
 * finishes.
 */
package com.wellelor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPharmacyActivity extends BaseActivity {

    private double latitude;
    private double longitude;
    private String city;
    private String postalCode;
    /**
     * Postal code of the geocoded device location. It stays null until a geocode returns an
     * address, and setUpPharmacies prefers it over postalCode when it is non-empty.
     */
    private String currentLocationPostalCode;
    FusedLocationProviderClient fusedLocationProviderClient;
    ListView listView;
    /**
     * Pharmacies shown in the list. It is appended to only in onPostExecute on the UI thread, and
     * the same list backs the adapter, so a row position indexes straight into it.
     */
    private List<PharmacyInfo> pharmacies = new ArrayList<>();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static int PERMISSION_REQUEST_FINE_LOCATION = 101;
    int patientID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pharmacy);

        // get the current location using fusedLocationProviderClient object
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Find ListView to populate
        listView = findViewById(R.id.listView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        city = getIntent().getStringExtra("city");
        postalCode = getIntent().getStringExtra("postalCode");
        // Defaults to 0 when the extra is missing, which makes the search use the postal code
        // unless the task constructor swaps in a logged-in user id.
        patientID = getIntent().getIntExtra("patientID", 0);
        // This first search runs at once with the intent's postal code, so the list can fill
        // before the location lookup finishes; later tasks merge into the same list.
        SearchPharmacyListTask searchPharmacyLocationTask = new SearchPharmacyListTask(city, postalCode, patientID);
        searchPharmacyLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // retrieve the current location
        checkLocationPermission();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent returnIntent = new Intent();
                // The extras are keyed by the same string resources used to parse the server JSON,
                // so the caller reads them back under those names.
                returnIntent.putExtra(getString(R.string.store_name), pharmacies.get(position).getStoreName());
                returnIntent.putExtra(getString(R.string.address1), pharmacies.get(position).getAddress1());
                returnIntent.putExtra(getString(R.string.city_name), pharmacies.get(position).getCity());
                returnIntent.putExtra(getString(R.string.state_name), pharmacies.get(position).getState());
                returnIntent.putExtra(getString(R.string.zip_code), pharmacies.get(position).getZipCode());
                returnIntent.putExtra(getString(R.string.pharmacy_latitude), pharmacies.get(position).getLatitude());
                returnIntent.putExtra(getString(R.string.pharmacy_longitude), pharmacies.get(position).getLongitude());
                returnIntent.putExtra(getString(R.string.pharmacyID), pharmacies.get(position).getPharmacyID());
                returnIntent.putExtra(getString(R.string.pharmacyPrimaryPhone), pharmacies.get(position).getPrimaryPhone());
                // The cast needs PharmacyInfo to implement Serializable, otherwise it throws
                // ClassCastException.
                returnIntent.putExtra(getString(R.string.selected_pharmacy), (Serializable) pharmacies.get(position));
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        });

    }

    /**
     * Called after the location lookup: a non-null, non-empty geocoded postal code is searched,
     * otherwise the intent's postalCode is used again.
     */
    private void setUpPharmacies() {
        if (currentLocationPostalCode != null && !currentLocationPostalCode.equals("")) {
            SearchPharmacyListTask searchPharmacyLocationTask = new SearchPharmacyListTask(city, currentLocationPostalCode, patientID);
            searchPharmacyLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            SearchPharmacyListTask searchPharmacyLocationTask = new SearchPharmacyListTask(city, postalCode, patientID);
            searchPharmacyLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches pharmacies for one query on a pool thread and merges them on the UI thread. Each
     * instance runs once and keeps its own found list, so tasks running side by side share no
     * parse state.
     */
    public class SearchPharmacyListTask extends AsyncTask<Void, Void, Boolean> {
        private String city, postalCode;
        private int patientID;
        private final List<PharmacyInfo> found = new ArrayList<>();

        public SearchPharmacyListTask(String city, String postalCode, int patientID) {
            this.city = city;
            this.postalCode = postalCode;
            this.patientID = patientID;
            // Unless this screen was opened for a new patient registration, a positive id from
            // PageChangeClickListener.Current.getUserId replaces the patientID passed in; an id of
            // 0 or less leaves it unchanged.
            if (!SearchPharmacyActivity.this.getIntent().getBooleanExtra("NewPatientRegistration", false)) {
                int currentPatientId = PageChangeClickListener.Current.getUserId(SearchPharmacyActivity.this);
                if (currentPatientId > 0) {
                    this.patientID = currentPatientId;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress indicator on the swipe refresh layout; onPostExecute hides it
            // again.
            HttpRequest.showProgress(SearchPharmacyActivity.this.findViewById(R.id.swipeRefreshLayout), true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            String url = "";
            // A positive patientID makes the query carry only the patient id, so postalCode then
            // has no effect. For example, patientID 42 gives BASE_URL, then the search path, then
            // ?, the patient id parameter name, = and 42.
            if (patientID > 0) {
                url = WelleLorApplication.BASE_URL + getString(R.string.url_pharmacy_search);
                url = url + "?" + getString(R.string.patient_id) + "=" + patientID;
            } else {
                url = WelleLorApplication.BASE_URL + getString(R.string.url_pharmacy_search);
                url = url + "?" + getString(R.string.zip) + "=" + postalCode;
            }

            boolean result = false;
            // A null response skips parsing and leaves result false.
            JSONObject jsonResponse = HttpRequest.get(SearchPharmacyActivity.this, url, true);

            if (jsonResponse != null) {
                try {
                    JSONObject jsonObject = jsonResponse.getJSONObject("object");
                    JSONArray pharmaciesListArray = jsonObject.getJSONArray("Items");
                    // getJSONObject throws when the Result object is absent, which jumps to the
                    // catch and leaves result false even though Items was read.
                    jsonObject.getJSONObject("Result").optString("ResultCode");
                    // An empty Items array also leaves result false, so it is handled like a
                    // failed request.
                    if (pharmaciesListArray.length() > 0) {
                        for (int i = 0; i < pharmaciesListArray.length(); i++) {
                            JSONObject pharmacyObject = pharmaciesListArray.getJSONObject(i);
                            PharmacyInfo pharmacyInfo = new PharmacyInfo();

                            pharmacyInfo.setPharmacyID(pharmacyObject.optString(getString(R.string.pharmacyID)));
                            pharmacyInfo.setStoreName(pharmacyObject.optString(getString(R.string.store_name)));
                            pharmacyInfo.setAddress1(pharmacyObject.optString(getString(R.string.address1)));
                            pharmacyInfo.setCity(pharmacyObject.optString(getString(R.string.city_name)));
                            pharmacyInfo.setState(pharmacyObject.optString(getString(R.string.state_name)));
                            pharmacyInfo.setZipCode(pharmacyObject.optString(getString(R.string.zip_code)));
                            // optDouble yields NaN when the coordinate key is absent or not
                            // numeric.
                            pharmacyInfo.setLatitude(pharmacyObject.optDouble(getString(R.string.pharmacy_latitude)));
                            pharmacyInfo.setLongitude(pharmacyObject.optDouble(getString(R.string.pharmacy_longitude)));
                            pharmacyInfo.setPrimaryPhone(pharmacyObject.optString(getString(R.string.pharmacyPrimaryPhone)));

                            // Skips entries already present, as judged by PharmacyInfo's equals;
                            // results are merged into the shared list on the UI thread.
                            if(!found.contains(pharmacyInfo)) {
                                found.add(pharmacyInfo);
                            }
                        }
                        result = true;
                    }
                } catch (JSONException e) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            HttpRequest.showProgress(SearchPharmacyActivity.this.findViewById(R.id.swipeRefreshLayout), false);
            // A failure (no response, bad JSON or no items) finishes the activity with RESULT_OK
            // and the "PharmacyNotAvailable" flag unless pharmacies are already listed.
            if (success) {
                // Example: if an earlier task listed pharmacies A and B and this one found B and
                // C, only C is appended, giving A, B, C before the adapter is rebuilt.
                for (PharmacyInfo pharmacyInfo : found) {
                    if (!pharmacies.contains(pharmacyInfo)) {
                        pharmacies.add(pharmacyInfo);
                    }
                }
                setAdapter(pharmacies);
            } else if (pharmacies.isEmpty()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("PharmacyNotAvailable", true);
                setResult(Activity.RESULT_OK,returnIntent);
                finish();
            }
        }
    }

    /**
     * Builds a new ArrayAdapter over the given list on each call and replaces the ListView's
     * adapter, so the rows show the list as it is now.
     */
    public void setAdapter(List<PharmacyInfo> pharmacies) {
        // Setup adapter showing store name and address for each pharmacy
        ArrayAdapter<PharmacyInfo> todosAdapter = new ArrayAdapter<PharmacyInfo>(
            this, android.R.layout.simple_list_item_1, pharmacies) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reads from the list passed to setAdapter, which is the same list the adapter was
                // built on.
                PharmacyInfo pharmacy = pharmacies.get(position);

                // super.getView inflates or reuses simple_list_item_1, whose root is a TextView,
                // so the cast holds.
                TextView textView = (TextView) super.getView(position, convertView, parent);

                // Each row shows two lines: the store name followed by a comma, then address1.
                textView.setText(pharmacy.getStoreName() + ",\n" + pharmacy.getAddress1());

                return textView;
            }
        };
        // Attach adapter to the ListView
        listView.setAdapter(todosAdapter);

    }

    /**
     * Either asks for the permission, with the answer arriving in onRequestPermissionsResult, or
     * goes straight to the location lookup.
     */
    public void checkLocationPermission() {

        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // location permission NOT granted
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_REQUEST_FINE_LOCATION);
        } else {
            // location permission is granted
            getCurrentLocation();
        }
    }

    public void getCurrentLocation() {

        // Without the permission it searches with the intent's postal code and returns, so
        // getLastLocation is only called while the permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            SearchPharmacyListTask searchPharmacyLocationTask = new SearchPharmacyListTask(city, postalCode, patientID);
            searchPharmacyLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return;
        }

        // getLastLocation gives a cached fix that can be null; a listener added without an
        // executor runs on the main thread.
        fusedLocationProviderClient.getLastLocation().addOnCompleteListener(
                new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        try {
                            Location location = task.getResult();
                            if (location != null) {


                                Geocoder geocoder = new Geocoder(SearchPharmacyActivity.this, Locale.getDefault());

                                // Asks for at most one address. getFromLocation does blocking work
                                // and throws IOException when the lookup fails.
                                List<Address> addresses = geocoder.getFromLocation(
                                        location.getLatitude(), location.getLongitude(), 1);
                                // the geocoder may find no address for the location
                                if (addresses != null && !addresses.isEmpty()) {
                                    latitude = addresses.get(0).getLatitude();
                                    longitude = addresses.get(0).getLongitude();
                                    currentLocationPostalCode = addresses.get(0).getPostalCode();
                                }
                            }
                            // Runs whether or not a location or address was found; without one,
                            // currentLocationPostalCode keeps its earlier value, so the intent's
                            // postal code is normally used.
                            setUpPharmacies();

                        } catch (IOException e) {
                            // On IOException no further search starts, so only the results of the
                            // onCreate task are shown.
                            e.printStackTrace();
                        }

                    }
                }
        );

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            // An empty grantResults array counts as a denial, and a denial still runs a search
            // with the intent's postal code.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                getCurrentLocation();
            } else {
                // Permission denied
                SearchPharmacyListTask searchPharmacyLocationTask = new SearchPharmacyListTask(city, postalCode, patientID);
                searchPharmacyLocationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed(); // return to previous activity on back button tap
        return true;
    }
}
