/*
 * Turns the device's position into a state or province name and returns it as the activity result.
 * onCreate either finishes at once, starts the lookup, or asks for location permission, whose
 * answer starts the lookup or ends it. findLocation uses the newest last-known fix from the
 * enabled providers, or subscribes to one provider with a timeout posted on the handler.
 * onLocationChanged stops both and geocodes on a worker thread. The lookup paths all end in
 * finishWith, which the done flag lets run only once.
 */
package com.wellelor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the state or province the device is in, for registrations that depend on where the
 * patient lives. The result is RESULT_OK with the state under R.string.policy_state, or
 * RESULT_CANCELED when the location is not allowed, not found in time, or has no state. A caller
 * that already knows the location is not allowed passes RESULT_CANCELED under R.string.result.
 */
public class LocationActivity extends AppCompatActivity implements LocationListener {

    /**
     * Matches the permission answer in onRequestPermissionsResult to the request made in onCreate.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * How long to wait for a position when the device has none yet.
     */
    private static final long TIMEOUT = 20000;

    private LocationManager locationManager;
    /**
     * Holds only the timeout, so removeCallbacksAndMessages(null) cancels exactly that.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first finishWith, so a late fix or the timeout cannot set a second result.
     */
    private boolean done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // The default is RESULT_OK, so a missing extra starts the lookup; only an explicit
        // RESULT_CANCELED skips it.
        if (getIntent().getIntExtra(getString(R.string.result), RESULT_OK) == RESULT_CANCELED) {
            finishWith(null);
            return;
        }
        if (hasPermission()) {
            findLocation();
        } else {
            // Asking for both lets the user grant only approximate location; hasPermission accepts
            // either one.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Checks the granted state again instead of reading grantResults, so a grant of either
            // permission is enough.
            if (hasPermission()) {
                findLocation();
            } else {
                finishWith(null);
            }
        }
    }

    /**
     * Uses the newest position the device knows, or waits for a new one.
     */
    @SuppressWarnings("MissingPermission")
    private void findLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            finishWith(null);
            return;
        }
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time: a network fix at 1000 and a GPS fix at 2000 give
            // the GPS one.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            onLocationChanged(best);
            return;
        }
        List<String> providers = locationManager.getProviders(true);
        if (providers.isEmpty()) {
            finishWith(null);
            return;
        }
        // Uses the network provider when it is enabled, otherwise the first enabled provider.
        String provider = providers.contains(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : providers.get(0);
        // Zero interval and distance deliver the first fix; the main looper runs onLocationChanged
        // on the UI thread, as the last-known path does.
        locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
        // Without a fix in time the result is RESULT_CANCELED; a fix removes this callback first.
        handler.postDelayed(() -> finishWith(null), TIMEOUT);
    }

    @Override
    public void onLocationChanged(@NonNull final Location location) {
        if (locationManager != null) {
            // Stops further fixes and drops the timeout, so one geocode runs and the timeout
            // cannot cancel it.
            locationManager.removeUpdates(this);
        }
        handler.removeCallbacksAndMessages(null);
        if (!Geocoder.isPresent()) {
            finishWith(null);
            return;
        }
        // the geocoder may go to the network: off the main thread
        new Thread(() -> {
            String state = null;
            try {
                // Asks for one address in US English, so the state name does not follow the device
                // language.
                List<Address> addresses = new Geocoder(this, Locale.US).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    state = addresses.get(0).getAdminArea();
                }
            } catch (IOException | IllegalArgumentException e) {
                ParseUtils.log(this, "LocationActivity: no address for the location: " + e.getMessage());
            }
            final String found = state;
            // finishWith changes the done flag and ends the activity, so it runs back on the UI
            // thread.
            runOnUiThread(() -> finishWith(found));
        }).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    /**
     * @param state the state found, null for none
     */
    private void finishWith(String state) {
        if (done) {
            return;
        }
        done = true;
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // An empty admin area counts as no state.
        if (state == null || state.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(getString(R.string.policy_state), state);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
