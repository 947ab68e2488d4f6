/*
 * Turns a finished pjsua CallInfo into call log rows through one shared instance. logCallEvent
 * looks up the remote number among known extensions and conferences to pick the entry type, stamps
 * one time, attaches the per-call extra row and passes both to CallLogEntry.save.
 */
package com.zenvavan.glocomgo.sip.models;

import android.content.Context;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.model.CallUIContactInfo;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.utils.Logger;

import org.pjsip.call.CallInfo;

/**
 * Writes finished SIP calls to the call log: the per-number CallLogEntry row (latest direction)
 * and one CallLogEntryExtra row for the call itself.
 */
public class CallLog {

    public static final String TAG = CallLog.class.getSimpleName();

    private static CallLog instance;

    private CallLog() {
    }

    /**
     * The context is not used; the instance is created lazily, once, under the class lock.
     */
    public static synchronized CallLog getInstance(Context context) {
        if (instance == null) instance = new CallLog();
        return instance;
    }

    /**
     * @param type CallLogEntryExtra.TYPE_INCOMING (0), TYPE_OUTGOING (1) or TYPE_MISSED (2)
     */
    public void logCallEvent(CallInfo callInfo, int type) {
        CallUIContactInfo contact = new CallUIContactInfo(callInfo);
        String number = contact.getNumber();
        Extension extension = App.app.getExtension(number);
        // An extension wins over a conference, so a number that matches both is logged as
        // TYPE_EXTENSION; a number that matches neither becomes TYPE_PHONE_NUMBER.
        int entryType = extension != null ? CallLogEntry.TYPE_EXTENSION
                : App.app.confManager.getConferenceByNumber(number) != null ? CallLogEntry.TYPE_CONFERENCE
                : CallLogEntry.TYPE_PHONE_NUMBER;
        long duration = callInfo.getConnectDuration(); // seconds
        // One timestamp is used for both rows, so the entry and its extra agree.
        long now = System.currentTimeMillis();

        CallLogEntry entry = new CallLogEntry(number, contact.getName(), entryType, now,
                extension != null ? extension.getAvatarFileName() : null);
        // Exactly one of the three flags is true for the listed types; any other type value leaves
        // all three false.
        entry.hasIncoming = type == CallLogEntryExtra.TYPE_INCOMING;
        entry.hasOutgoing = type == CallLogEntryExtra.TYPE_OUTGOING;
        entry.hasMissed = type == CallLogEntryExtra.TYPE_MISSED;
        entry.callLogEntryExtra = new CallLogEntryExtra(number, type, now, duration);
        Logger.d(TAG, "logCallEvent " + entry);
        CallLogEntry.save(App.db.getWritableDatabase(), entry);
    }
}
