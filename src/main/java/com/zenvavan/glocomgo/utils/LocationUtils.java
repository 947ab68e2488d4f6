/*
 * Reverse-geocodes one Location to its country off the main thread and reports it to a listener on
 * the main thread. doInBackground turns a failed, empty or null lookup into null, and
 * onPostExecute sends that null, or an address without a country code, to onErrorGettingAddress.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    public static final String TAG = LocationUtils.class.getSimpleName();

    /**
     * Looks up the country of a location with the Geocoder off the main thread and reports it on
     * the main thread.
     */
    public static class GetAddressTask extends AsyncTask<Location, Void, Address> {

        public interface GetAddressListener {
            void onGotAddress(String countryCode, String countryName);

            void onErrorGettingAddress();
        }

        private final Context context;
        private final GetAddressListener listener;

        public GetAddressTask(Context context, GetAddressListener listener) {
            // Keeps the application context, so the running task holds no Activity.
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @Override
        protected Address doInBackground(Location... locations) {
            try {
                // Needs at least one Location; only the first is looked up, asking for at most one
                // address.
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            } catch (IOException | IllegalArgumentException e) {
                // Geocoder throws IllegalArgumentException for a latitude or longitude out of
                // range; both failures end in the error callback.
                Logger.w(TAG, "getFromLocation failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address != null && address.getCountryCode() != null) {
                listener.onGotAddress(address.getCountryCode(), address.getCountryName());
            } else {
                listener.onErrorGettingAddress();
            }
        }
    }
}
