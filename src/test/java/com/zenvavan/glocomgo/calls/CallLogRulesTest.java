/*
 * Checks two call-log rules: how Utils.getExtension takes the number out of a SIP remote-info
 * string, and how CallLogEntry.save keeps a single call_log row per number while adding a
 * call_log_extra row on every save. The save helper builds an entry for 102 with the chosen
 * direction flags and one missed extra. The row helper turns both tables into one string, so each
 * step of the sequence is checked in a single comparison.
 */
package com.zenvavan.glocomgo.calls;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.PbxTestCase;
import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.utils.Utils;

import org.junit.Test;

public class CallLogRulesTest extends PbxTestCase {

    @Test
    public void extensionFromRemoteInfo() {
        // The display name, angle brackets, host, port and URI parameters are dropped, while star
        // and plus prefixes are kept; a null input gives an empty string.
        assertEquals("102", Utils.getExtension("\"Bob\" <sip:102@pbx.test;transport=tcp>"));
        assertEquals("*123", Utils.getExtension("sip:*123@pbx.test:5060"));
        assertEquals("+15550100", Utils.getExtension("<tel:+15550100;phone-context=pbx>"));
        assertEquals("", Utils.getExtension(null));
    }

    /** One call_log row per number: the latest direction replaces the flags, no direction keeps them. */
    @Test
    public void entryUpsertKeepsOneRowPerNumber() {
        // An incoming save followed by a missed save leaves "0 0 1 2": the one row now shows only
        // missed, and there are two extra rows.
        save(true, false, false);
        save(false, false, true);
        assertEquals("0 0 1 2", row());
        // A save with no direction keeps the missed flag and still adds an extra row, so the count
        // goes to 3.
        save(false, false, false);
        assertEquals("0 0 1 3", row());
        // Saving with both incoming and missed set still leaves only missed set in the row.
        save(true, false, true);
        assertEquals("0 0 1 4", row());
    }

    private static void save(boolean in, boolean out, boolean missed) {
        // Number, name, type and time are the same on every save, so each save lands on the same
        // call_log row.
        CallLogEntry e = new CallLogEntry("102", "Bob", CallLogEntry.TYPE_EXTENSION, 1L, null);
        e.hasIncoming = in;
        e.hasOutgoing = out;
        e.hasMissed = missed;
        // Each save carries a new extra, which is why the extra count grows by one per save.
        e.callLogEntryExtra = new CallLogEntryExtra("102", CallLogEntryExtra.TYPE_MISSED, 1L, 0);
        CallLogEntry.save(App.db.getWritableDatabase(), e);
    }

    /** "incoming outgoing missed" of each call_log row, then the number of call_log_extra rows. */
    private static String row() {
        StringBuilder b = new StringBuilder();
        try (Cursor c = App.db.getReadableDatabase().rawQuery("SELECT cl_incoming, cl_outgoing, cl_missed FROM call_log", null)) {
            while (c.moveToNext()) b.append(c.getInt(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(' ');
        }
        // The row string holds each row's three flags followed by the total number of extra rows.
        return b.append(DatabaseUtils.queryNumEntries(App.db.getReadableDatabase(), "call_log_extra")).toString();
    }
}
