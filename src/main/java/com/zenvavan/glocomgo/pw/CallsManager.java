/*
 * Keeps an in-memory list of Call objects and finds them by connected number, uid, SIP call id or
 * conference id. It also exposes four string-to-string maps that callers fill themselves; within
 * this class only sipCallIdsToUid is read, by getCallBySipId. updateCall copies the fields of a
 * CallUpdatedEvent into the first call with a matching uid. Lookups return the first match in list
 * order.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallsManager {

    private final static String TAG = CallsManager.class.getSimpleName();

    /**
     * CopyOnWriteArrayList lets the loops below iterate over a snapshot while other code adds or
     * removes calls; the maps below are plain HashMaps with no such guarantee.
     */
    private CopyOnWriteArrayList<Call> calls = new CopyOnWriteArrayList<>();

    private HashMap<String, String> callIds = new HashMap<String, String>();
    private HashMap<String, String> outgoingCallIds = new HashMap<String, String>();
    private HashMap<String, String> incomingCallIds = new HashMap<String, String>();
    private HashMap<String, String> sipCallIdsToUid = new HashMap<>();

    /**
     * These getters return the live maps, so callers change this manager's state directly.
     */
    public HashMap<String, String> getOutgoingCallIds() {
        return outgoingCallIds;
    }

    public void setOutgoingCallIds(HashMap<String, String> outgoingCallIds) {
        this.outgoingCallIds = outgoingCallIds;
    }

    public HashMap<String, String> getCallIds() {
        return callIds;
    }

    public HashMap<String, String> getSipCallIdsToUid() {
        return sipCallIdsToUid;
    }

    public HashMap<String, String> getIncomingCallIds() {
        return incomingCallIds;
    }

    public CopyOnWriteArrayList<Call> getCalls() {
        if (calls == null) calls = new CopyOnWriteArrayList<>();
        return calls;
    }

    /**
     * The given list's elements are copied into a new list, so later changes to the argument list
     * do not reach this manager.
     */
    public void setCalls(ArrayList<Call> calls) {
        this.calls = new CopyOnWriteArrayList<>();
        this.calls.addAll(calls);
    }

    public Call findCall(String number) {
        for (Call call : getCalls()) {
            if (call.getConnectedNumber() != null && call.getConnectedNumber().equals(number)) {
                return call;
            }
        }
        return null;
    }

    /**
     * Removing before adding keeps at most one copy of an equal call and moves it to the end of
     * the list.
     */
    public void addCall(Call call) {
        calls.remove(call);
        calls.add(call);
    }

    /**
     * Unlike updateCall, this sets the state on every call with that uid, not only the first.
     */
    public void updateCallState(String callId, int state) {
        Logger.d(TAG, "updateCallState uid=" + callId + " state=" + state);
        for (Call call : getCalls()) {
            if (call.getUid().equals(callId)) {
                call.setState(state);
            }
        }
    }

    /**
     * State, number, record, type and conference id are always overwritten, even with null; the
     * SIP call id is replaced only when the event has one.
     */
    public void updateCall(CallUpdatedEvent e) {
        Logger.d(TAG, "updateCall uid=" + e.getUid() + "  available calls are: " + getCalls());
        for (Call call : getCalls()) {
            if (call.getUid().equals(e.getUid())) {
                call.setState(e.getState());
                call.setNumber(e.getNumber());
                call.setCallRecord(e.getCallRecord());
                call.setCallType(e.getCallType());
                if (e.getSipCallId() != null) call.setSipCallId(e.getSipCallId());
                call.setConferenceId(e.getConfId());
                // connected party is only taken over for call type 1
                if (call.getCallType() == 1) {
                    if (e.getConnectedName() != null) call.setConnectedName(e.getConnectedName());
                    if (e.getConnectedNum() != null) call.setConnectedNumber(e.getConnectedNum());
                }
                Logger.d(TAG, "Call updated to type " + e.getCallType());
                Logger.d(TAG, "updateCall  " + call);
                return;
            }
        }
        Logger.e(TAG, "Call to be updated not found!");
    }

    /**
     * A call matches if its SIP call id equals the argument, or its conference id does, or its uid
     * equals the uid mapped from the argument in sipCallIdsToUid. For example, with the map entry
     * "s1"->"u7", a call with uid "u7" is found by "s1" even when its own SIP call id is unset.
     */
    public Call getCallBySipId(String callid) {
        Logger.d(TAG, "getCallBySipId sipCallId=" + callid);
        String uidToCompare = null;
        if (getSipCallIdsToUid().containsKey(callid)) {
            uidToCompare = getSipCallIdsToUid().get(callid);
        }
        for (Call call : getCalls()) {
            Logger.d(TAG, call.toString());
            Logger.d(TAG, "getSipCallId=" + call.getSipCallId() + " getSipConferenceId=" + call.getConferenceId());
            if ((call.getSipCallId() != null && call.getSipCallId().equals(callid)) ||
                    (call.getConferenceId() != null && call.getConferenceId().equals(callid)) ||
                    (uidToCompare != null && call.getUid() != null && call.getUid().equals(uidToCompare))) {
                return call;
            }
        }
        return null;
    }

    public Call getCallByConferenceId(String confId) {
        Logger.d(TAG, "getCallByConferenceId confId=" + confId);
        for (Call call: getCalls()) {
            if (call.getConferenceId() != null && call.getConferenceId().equals(confId))
                return call;
        }
        return null;
    }

    public Call getCallByUid(String uid) {
        Logger.d(TAG, "getCallByUid uid=" + uid);
        for (Call call: getCalls()) {
            if (call.getUid() != null && call.getUid().equals(uid))
                return call;
        }
        return null;
    }
}
