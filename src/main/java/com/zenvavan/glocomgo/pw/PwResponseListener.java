package com.zenvavan.glocomgo.pw;

import com.google.gson.JsonObject;

/**
 * Receives every incoming message that is not a registered event, on the reading thread.
 */
public interface PwResponseListener {

    void onPwResponse(JsonObject response);
}
