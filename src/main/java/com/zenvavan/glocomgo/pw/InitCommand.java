/*
 * Handles an init exchange that spans several messages. A response with action init and state
 * begin starts collection, and each later message whose action is not init is kept. The init
 * message with state end is parsed into an InitResponse carrying the kept list. From there
 * completion works as in the base command: the wait loop in execute sees gotMatchingResponse, or
 * the callback is posted to the main thread.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class InitCommand extends PwCommand {

    private final static String TAG = "InitCommand";

    /**
     * Shared across the whole exchange and handed to the response as the same list object, never
     * cleared or copied here.
     */
    private List<JsonObject> initResponses = new ArrayList<JsonObject>();
    private boolean initStarted;

    public InitCommand(PwRequestPipe requestPipe, PwResponsePipe responsePipe, PwCommandBody pwCommandBody, Handler mainThreadHandler) {
        super(requestPipe, responsePipe, pwCommandBody, InitResponse.class, mainThreadHandler);
    }

    @Override
    public void onPwResponse(final JsonObject response) {

        Logger.d(TAG, "onPwResponse: " + response);

        if(canceled)return;

        if(initStarted){
            // While collecting, init messages whose state is not end are neither kept nor acted
            // on.
            if(response.get("action").getAsString().equals("init")){
                if(response.get("state").getAsString().equals("end")){
                    initStarted = false;
                    resp = new Gson().fromJson(response, responseClass);
                    // set collected responses
                    ((InitResponse)resp).setInitResponses(initResponses);
                    gotMatchingResponse = true;
                    // Unregistering ends delivery, so no message arriving after the end message is
                    // added to the list.
                    pwResponsePipe.unregisterListener(InitCommand.this);
                }
            }else if(initStarted){ // collect responses
                initResponses.add(response);
            }
        }else{
            // The begin message only switches collection on and is not itself kept; anything
            // arriving before it is ignored.
            if(response.has("type")
                    && response.get("type").getAsString().equals("response")
                    && response.get("action").getAsString().equals("init")
                    && response.get("state").getAsString().equals("begin")){
                initStarted = true;
            }
        }

        // The callback is read again inside the runnable because cancel may clear it before the
        // post runs.
        if(gotMatchingResponse && callback!=null){
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback!=null) callback.onCompleted(resp);
                }
            });
        }

    }
}
