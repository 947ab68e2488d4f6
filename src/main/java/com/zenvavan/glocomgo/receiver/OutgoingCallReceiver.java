/*
 * Reads the number of an outgoing call from the ordered broadcast, preferring result data set by
 * earlier receivers over the intent's phone number extra, then clears the result data and logs the
 * number.
 */
package com.zenvavan.glocomgo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenvavan.glocomgo.utils.Logger;

public class OutgoingCallReceiver extends BroadcastReceiver {

    private static final String TAG = OutgoingCallReceiver.class.getSimpleName();

    @Override public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive");

        String phoneNumber = getResultData();
        if (phoneNumber == null) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        // Clearing the result means later receivers of the ordered broadcast get null result data.
        setResultData(null);

        Logger.i(TAG, "phoneNumber: " + phoneNumber);
    }

}
