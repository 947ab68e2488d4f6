/*
 * Sends one action over a request pipe, then waits on a response pipe for the reply whose action
 * name and id match, and parses that reply with Gson into responseClass. execute blocks by
 * spinning on flags that the pipe callbacks set. enqueue returns at once and reports through
 * Callback on the main-thread handler. Both paths register as a listener before writing, so a fast
 * reply cannot be missed. cancel sets a flag that ends both wait loops and drops the callback.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

public class PwCommand<T> implements PwResponseListener, PwAction {

    public static final String TAG = "PwCommand";

    private PwRequestPipe pwRequestPipe;
    protected PwResponsePipe pwResponsePipe;

    protected Handler mainThreadHandler;

    /**
     * Null until a matching response is parsed; it is returned or passed on as a plain Object.
     */
    protected Object resp;

    protected Callback callback;

    /**
     * Volatile because pipe callbacks set these while execute's loops read them on another thread.
     */
    protected volatile boolean gotMatchingResponse, canceled;

    private PwCommandBody pwCommandBody;

    protected Class responseClass;

    /**
     * Set by the write error listener and checked once the write wait ends.
     */
    protected Throwable throwable;

    public PwCommand(PwRequestPipe pwRequestPipe, PwResponsePipe pwResponsePipe, final PwCommandBody pwCommandBody, Class responseClass, Handler mainThreadHandler) {
        this.pwRequestPipe = pwRequestPipe;
        this.pwResponsePipe = pwResponsePipe;
        this.pwCommandBody = pwCommandBody;
        this.mainThreadHandler = mainThreadHandler;
        this.responseClass = responseClass;
    }

    // Blocking, not to be called from UI thread
    @Override
    public Object execute() throws Exception {

        // Cancelling before the start returns whatever resp already holds, which is null if
        // nothing matched.
        if(canceled)return resp;

        pwResponsePipe.registerListener(this);

        // An atomic holder lets the anonymous listener flip the flag from the writer's thread
        // while this thread spins on it.
        final AtomicBoolean writeCompleted = new AtomicBoolean(false);

        // Waiting for request to be written
        pwRequestPipe.write(pwCommandBody.getAction().toString(), new PwRequestPipe.PwRequestListener() {

            @Override
            public void onDone() {
                Logger.d(TAG, "PwRequestPipe.PwRequestListener onDone");
                writeCompleted.set(true);
            }

            @Override
            public void onError(Throwable t) {
                Logger.d(TAG, "PwRequestPipe.PwRequestListener onError");
                throwable = t;

                writeCompleted.set(true);
            }
        });


        // Spins until the write reports done or failed; cancel is the only other way out.
        while(!canceled && !writeCompleted.get()){

        }

        // A write error is wrapped and thrown, with the listener removed first so no later reply
        // is kept.
        if(throwable!=null){
            pwResponsePipe.unregisterListener(this);
            throw new Exception(throwable);
        }

        // Waiting for a matching response
        while(!canceled && !gotMatchingResponse){

        }

        // Reached after a match or after cancel; after cancel, resp may still be null.
        pwResponsePipe.unregisterListener(this);

        return resp;

    }

    // Non blocking, asynchronous
    @Override
    public void enqueue(Callback callback) {

        // Stored before registering so that onPwResponse can post the result as soon as a match
        // arrives.
        this.callback = callback;

        try{

            pwResponsePipe.registerListener(this);

            pwRequestPipe.write(pwCommandBody.getAction().toString(), new PwRequestPipe.PwRequestListener() {
                @Override
                public void
                onDone() {
                    Logger.d(TAG, "PwRequestPipe.PwRequestListener onDone");
                }

                @Override
                public void
                onError(final Throwable t) {

                    // After a write failure no reply is expected, so the listener is removed and
                    // only onError is posted.
                    pwResponsePipe.unregisterListener(PwCommand.this);

                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because cancel may clear the callback before the
                            // posted runnable runs.
                            if(PwCommand.this.callback!=null) PwCommand.this.callback.onError(t);
                        }
                    });
                }
            });

        }catch (final Exception e){
            // Catches exceptions thrown synchronously by register or write, then reports them the
            // same way as a write failure.
            e.printStackTrace();
            Logger.d(TAG, "PwCommand requestPipe: " + pwRequestPipe);
            Logger.d(TAG, "PwCommand responsePipe: " + pwResponsePipe);
            pwResponsePipe.unregisterListener(PwCommand.this);
            if(callback!=null){
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(PwCommand.this.callback!=null) PwCommand.this.callback.onError(e);
                    }
                });
            }
        }

    }

    @Override
    public void onPwResponse(JsonObject response) {

        Logger.d(TAG, "onPwResponse: " + response);

        if(canceled)return;

        // Only messages of type response can match; everything else is ignored.
        if (response.has("type") && response.get("type").getAsString().equals("response") ) {

            String actionName = response.get("action").getAsString();

            // With no actionid in the message, the body's own id stands in, so both sides compare
            // equal on action name alone.
            String actionId = pwCommandBody.getActionId();
            if(response.has("actionid")){
                actionId = response.get("actionid").getAsString();
            }

            Logger.d(TAG, "actionName=" + actionName + " actionId=" + actionId);
            Logger.d(TAG, "pwCommandBody: actionName=" + pwCommandBody.getActionName() + " actionId=" + pwCommandBody.getActionId());

            // Example: for a body with action A and id 7, a reply A with actionid 8 is ignored,
            // while A with actionid 7, or A with no actionid, matches.
            if(actionName.equals(pwCommandBody.getActionName())
                    && actionId.equals(pwCommandBody.getActionId()) ){
                // parse response into responseClass instance
                resp = new Gson().fromJson(response, responseClass);
                gotMatchingResponse = true;

                // Removed on the first match, so later messages cannot overwrite resp.
                pwResponsePipe.unregisterListener(PwCommand.this);

            }

        }


        if(gotMatchingResponse && callback!=null){
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(callback!=null) callback.onCompleted(resp);
                }
            });
        }
    }

    /**
     * Both wait loops end on the next check; resp keeps whatever was parsed before.
     */
    public void cancel(){
        canceled = true;
        callback = null;
    }

    /**
     * Every completion and error is delivered on the main-thread handler, never on the pipe's
     * thread.
     */
    public interface Callback<T>{
        void onCompleted(T response);
        void onError(Throwable t);
    }

}
