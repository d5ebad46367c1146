package com.pellavo.android.activity;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base class for activity which needs to get user's current
 * location
 * 
 */
public class LocationActivity extends Activity {

    private static final String TAG = " * LocationActivity * ";
    /**
     * Threshold of age to check if a location is fresh enough. If available
     * location is older than this, it won't be used and asking if new location
     * will be initiated.
     */
    private static final long MAX_AGE_ALLOWED = 10 * 60 * 1000; // 10 minutes
    /**
     * We only check for new location after an interval, to prevent the app from
     * checking too frequently.
     */
    private static final long MIN_CHECK_INTERVAL = 2 * 60 * 1000; // 2 minutes
    /**
     * Used together with above, to prevent the app from checking too frequently
     */
    private static final float MIN_CHECK_DISTANCE = 100; // 100 meters
    /**
     * Providers to check for location result
     */
    private static final String[] PREFERRED_PROVIDERS = new String[] {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private Geocoder mGeocoder;
    private LocationManager mLM;
    /**
     * checkLocation fills this in PREFERRED_PROVIDERS order, GPS before network. onLocationChanged
     * depends on that order to rank providers.
     */
    List<NameAndDate> mEnabledProviders = new ArrayList<NameAndDate>(PREFERRED_PROVIDERS.length);
    /**
     * Used to check address of current location
     */
    private GetAddressTask mGetAddressTask;
    private LocationListener mLL = new LocationListener() {

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
            /*
             * Ignore a location from a less preferred provider while a more
             * preferred provider has reported one within the last 10 seconds.
             */
            long tenSecondsAgo = location.getTime() - 10 * DateUtils.SECOND_IN_MILLIS;
            for (NameAndDate nad : mEnabledProviders) {
                if (nad.name.equals(location.getProvider())) {
                    // The break stops the scan at the reporting provider, so less preferred
                    // providers never block it.
                    nad.date = location.getTime();
                    break;
                }
                if (nad.date > tenSecondsAgo) {
                    return;
                }
            }
            onLocationFound(location);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLM = (LocationManager) getSystemService(LOCATION_SERVICE);
        mGeocoder = new Geocoder(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        checkLocation();
    }

    @Override
    protected void onPause() {
        // Updates stop while paused. onResume calls checkLocation, which registers them again.
        mLM.removeUpdates(mLL);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask does not deliver onPostExecute, so onAddressFound is not called
        // for a lookup still pending at destroy.
        cancelCheckAddress();
        super.onDestroy();
    }

    /**
     * Checks if provided location is fresh enough (i.e. not too old).
     * 
     */
    private boolean isLocationAcceptable(Location loc) {
        // A null location means the provider has no cached fix. For example, a fix 11 minutes old
        // fails the 10-minute limit and is rejected.
        return loc != null && System.currentTimeMillis() - loc.getTime() < MAX_AGE_ALLOWED;
    }

    /**
     * Check current location of user
     * 
     */
    protected void checkLocation() {
        /*
         * Try each preferred provider in order, until
         * 1. a good result is obtained, or
         * 2. all of them turned out being disabled, or
         * 3. no result is obtained from provider which is enabled.
         */
        mEnabledProviders.clear();
        for (String pp : PREFERRED_PROVIDERS)
            if (mLM.isProviderEnabled(pp)) {
                mEnabledProviders.add(new NameAndDate(pp));
                // Live updates are registered before the cached fix is checked, so this provider
                // keeps reporting even when its cached fix is too old.
                mLM.requestLocationUpdates(pp, MIN_CHECK_INTERVAL, MIN_CHECK_DISTANCE, mLL);
                Location loc = mLM.getLastKnownLocation(pp);
                if (isLocationAcceptable(loc)) {
                    onLocationFound(loc);
                    // Once a fresh cached fix is used, later providers are neither registered nor
                    // added to mEnabledProviders.
                    break;
                }
            }

        /*
         * if all providers are disabled
         */
        if (mEnabledProviders.size() == 0) {
            onLocationFail();
        }
    }

    /**
     * Called when a fresh one result is obtained. Child class can override this
     * to handle it.
     * 
     */
    protected void onLocationFound(Location loc) {
        checkAddress(loc);
    }

    /**
     * Called when no location result is available from any providers which is
     * enabled. Child class can override this to provide its own implementation.
     * 
     */
    protected void onLocationFail() {
    }

    /**
     * Start task to get address for provided location.
     * 
     */
    protected void checkAddress(Location loc) {
        // Only one lookup runs at a time, and a newer location replaces any pending one.
        cancelCheckAddress();
        mGetAddressTask = (GetAddressTask) new GetAddressTask().execute(loc);
    }

    /**
     * Cancel the on-going address query task
     * 
     */
    private void cancelCheckAddress() {
        if (mGetAddressTask != null) {
            /*
             * Only cancel a task which has not finished yet
             */
            if (mGetAddressTask.getStatus() != AsyncTask.Status.FINISHED) {
                mGetAddressTask.cancel(true);
            }
        }
        mGetAddressTask = null;
    }

    /**
     * Maintain last obtained date of a location provider.
     * 
     */
    private static class NameAndDate {
        public String name;
        public long date;

        public NameAndDate(String n) {
            name = n;
            // Long.MIN_VALUE can never exceed tenSecondsAgo, so a provider that has not reported
            // yet never suppresses another one.
            date = Long.MIN_VALUE;
        }
    }

    /**
     * Called when the address lookup completes; either address may be null.
     * Child class can override this to handle it.
     * 
     */
    protected void onAddressFound(Location loc, Address detailedAddress, Address neighborhoodAddress) {
    }

    /**
     * Task to check address of current location.
     * 
     */
    private class GetAddressTask extends AsyncTask<Location, Void, List<Address>> {

        /**
         * The location is kept so onPostExecute can return it alongside the addresses. It stays
         * null when no location was given.
         */
        private Location mLoc;

        @Override
        protected List<Address> doInBackground(Location... params) {
            if (params != null && params.length > 0) {
                mLoc = params[0];
                if (mLoc != null) {
                    // Up to 10 attempts are made while the geocoder returns null or an empty list.
                    // Any exception ends the retries at once. At most 2 results are requested, for
                    // the detailed and neighborhood addresses.
                    for (int ii = 0; ii < 10; ii++) {
                        try {
                            List<Address> result = mGeocoder.getFromLocation(mLoc.getLatitude(),
                                    mLoc.getLongitude(), 2);

                            if (result != null && result.size() > 0) {
                                return result;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error happened when reverse geocoding: " + mLoc, e);
                            break;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            // The result list maps by position: index 0 is the detailed address and index 1 the
            // neighborhood address. Missing entries are passed as null.
            if (result == null || result.size() == 0) {
                onAddressFound(mLoc, null, null);
            } else if (result.size() == 1) {
                onAddressFound(mLoc, result.get(0), null);
            } else {
                onAddressFound(mLoc, result.get(0), result.get(1));
            }
        }

    }

}
