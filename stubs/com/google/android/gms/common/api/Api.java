// Stand-in for com.google.android.gms.common.api.Api (play-services-base, not served): the name of
// a Play services API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
