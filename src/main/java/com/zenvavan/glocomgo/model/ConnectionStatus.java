package com.zenvavan.glocomgo.model;

import java.util.Observable;

/**
 * State of the PBX session (PW) and of the SIP registration. Every change notifies the
 * observers on the thread that made it (socket threads included), so a UI observer must hand
 * the update to the main thread itself.
 */
@SuppressWarnings("deprecation")
public class ConnectionStatus extends Observable {

    private boolean pwConnecting;
    private boolean pwConnected;
    private boolean pwInitDone;
    private int pwErrorCode;
    private String pwMessage;

    private boolean sipConnected;
    private int sipStatusCode;
    private String sipMessage;

    public synchronized void setChangedAndNotifyObservers() {
        setChanged();
        notifyObservers();
    }

    public void setPwConnecting() {
        pwConnecting = true;
        pwConnected = false;
        pwInitDone = false;
        setChangedAndNotifyObservers();
    }

    /** Signed in. Init is still to come (setPwInitDone). */
    public void setPwConnected() {
        setPwStatus(true, 0, null);
    }

    public void setPwInitDone() {
        pwInitDone = true;
        setChangedAndNotifyObservers();
    }

    /** connected false: the session is down; code and message tell why (e.g. a refused login). */
    public void setPwStatus(boolean connected, int errorCode, String message) {
        pwConnecting = false;
        pwConnected = connected;
        if (!connected) pwInitDone = false;
        pwErrorCode = errorCode;
        pwMessage = message;
        setChangedAndNotifyObservers();
    }

    /** Registered (200). */
    public void setSipConnected() {
        setSipStatus(true, 200, null);
    }

    public void setSipStatus(boolean connected, int statusCode, String message) {
        sipConnected = connected;
        sipStatusCode = statusCode;
        sipMessage = message;
        setChangedAndNotifyObservers();
    }

    public boolean isPwConnecting() { return pwConnecting; }
    public boolean isPwConnected() { return pwConnected; }
    public boolean isPwInitDone() { return pwInitDone; }
    public int getPwErrorCode() { return pwErrorCode; }
    public String getPwMessage() { return pwMessage; }
    public boolean isSipConnected() { return sipConnected; }
    public int getSipStatusCode() { return sipStatusCode; }
    public String getSipMessage() { return sipMessage; }
}
