// Stand-in for com.google.android.gms.common.GoogleApiAvailability (play-services-base, needs the
// Play services app): answers SUCCESS, since the location stand-ins work on Android's own
// LocationManager.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
