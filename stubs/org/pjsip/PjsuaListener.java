// Stand-in for the native pjsua engine (custom JNI wrapper around pjsua): the pjsua callbacks.
// The stand-in has no worker thread: each callback runs on the thread whose action caused it.
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.transport.IpChangeOpInfo;

public interface PjsuaListener {
    void onIncomingCall(int accId, int callId, CallInfo callInfo, String rxDataInfo);

    void onCallState(int callId, CallInfo callInfo);

    void onCallTsxState(int callId, CallInfo callInfo);

    void onCallMediaState(int callId, CallInfo callInfo);

    void onCallCompletedElsewhere(int callId);

    void onDisconnectedCallStats(int callId, CallStats callStats);

    void onRegState(int accId, RegInfo regInfo);

    void onDtmf(int callId, int digit);

    void onIpChangeProgress(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo);

    void onBitrateChanged(int newBitrate);
}
