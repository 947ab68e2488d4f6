// Stand-in for com.google.android.gms.common.api.Api (play-services-base, not served): a Play
// services API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {
}
