/*
 * Passes each non-event response line from the read loop to every registered listener, on the
 * reading thread.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.JsonObject;

import java.util.concurrent.CopyOnWriteArrayList;

public class PwResponsePipe implements ResponsePipe
{
    private static final String TAG = PwResponsePipe.class.getSimpleName();
    /**
     * Copy-on-write storage lets listeners register or unregister, even from inside onPwResponse,
     * while a notification iterates over a snapshot.
     */
    private CopyOnWriteArrayList<PwResponseListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerListener(PwResponseListener listener)
    {
        Logger.d(TAG, "registerListener");
        // Duplicate registrations are ignored, so a listener is called once per response.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(PwResponseListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    public void notifyListeners(JsonObject response){
        Logger.d(TAG,"notifyListeners "+listeners.size());
        for(PwResponseListener pwResponseListener : listeners){
            pwResponseListener.onPwResponse(response);
        }
    }
}
