// Stand-in for com.google.android.gms.location.LocationServices (play-services-location, needs the
// Play services app).
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<?> API = new Api<>();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
