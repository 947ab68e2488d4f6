/*
 * Keeps one persistent line-based JSON session with a server. It opens a plain socket, upgrades it
 * to TLS after a STARTTLS exchange, and then runs a blocking read loop that sends each incoming
 * line either to a registered event class or to the shared response pipe. The connection moves up
 * through the numbered states: connect starts only from not connected, login only from below
 * authenticating, and a successful login leads into the init request that ends at ready. Socket
 * work runs on a two-thread executor, while most listener callbacks are posted to the supplied
 * main-thread handler. The manualDisconnect flag is shared by the read loop and the reconnect
 * logic, and it decides whether a lost connection is retried after a delay.
 */
package com.zenvavan.glocomgo.pw;

import android.os.Handler;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.utils.PjSipException;

public class PwConnection
{
    private static final String TAG = PwConnection.class.getSimpleName();

    /**
     * The states rise in this order during a session, so isInState can test progress with a
     * numeric comparison; the connect, login and init failure paths drop back to
     * STATE_NOT_CONNECTED.
     */
    public static final int STATE_NOT_CONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_OPENED = 2;
    public static final int STATE_AUTHENTICATING = 3;
    public static final int STATE_AUTH_SUCCESS = 4;
    public static final int STATE_INITIALIZING = 5;
    public static final int STATE_READY = 6;

    /**
     * Set to true by disconnect and cancelReconnect, and cleared by connect; while it is true, the
     * read loop stops before its next read and reconnectOnException schedules nothing.
     */
    private boolean manualDisconnect;

    private int connectionState;

    /**
     * Maps an event name received in an "event" message to the class Gson builds for it; an event
     * whose name is not here is passed on as an ordinary response.
     */
    private HashMap<String, Class> eventListeners = new HashMap<>();

    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object, so delayed reconnects run on that thread.
     */
    private Handler reconnectHandler = new Handler();
    private Runnable reconnectRunnable = new ReconnectRunnable();

    private SSLSocket sslSocket;
    private String address;
    private int port;
    private Executor executor;
    private PwRequestPipe pwRequestPipe;
    /**
     * Created once in the constructor and kept across reconnects, so response listeners registered
     * on it survive a new socket; pwRequestPipe, by contrast, is replaced each time a new TLS
     * socket is made.
     */
    private PwResponsePipe pwResponsePipe;
    private PwEventListener pwEventListener;
    private PwConnectionListener pwConnectionListener;
    private Handler mainThreadHandler;
    private Gson gson;

    public PwConnection(String address, int port, PwConnectionListener pwConnectionListener, PwEventListener pwEventListener, Handler mainThreadHandler)
    {
        synchronized (this)
        {
            setConnectionState(STATE_NOT_CONNECTED);
        }

        this.address = address;
        this.port = port;
        this.pwEventListener = pwEventListener;
        this.mainThreadHandler = mainThreadHandler;
        this.pwConnectionListener = pwConnectionListener;
        Logger.d(TAG, "PwConnection: Creating new executor pool");
        // The connect task keeps one of the two threads busy for the whole life of the read loop,
        // which leaves the other for disconnect and ping tasks.
        executor = Executors.newFixedThreadPool(2);
        pwResponsePipe = new PwResponsePipe();
        gson = new Gson();
    }

    private void setConnectionState(int state)
    {
        Logger.w(TAG, "SetCOnnectionState:" + state);
        this.connectionState = state;
    }

    public boolean isInState(int state)
    {
        // Tests progress, not equality: with the state at STATE_READY (6),
        // isInState(STATE_AUTHENTICATING) (3) is true.
        return connectionState >= state;
    }

    public int getState()
    {
        return connectionState;
    }

    /**
     * Queues one ping task that waits three seconds, writes a {"action":"ping"} line and then
     * queues the next task, so pings repeat until a round finds the socket null or closed. If the
     * service is no longer running, the task starts a disconnect, whose closed socket ends the
     * chain; a failed write instead posts onPwDisconnected and a reconnect attempt to the main
     * thread.
     */
    private void ping()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (sslSocket == null || sslSocket.isClosed())
                {
                    Logger.i(TAG, "Not pinging, socket is closed");
                    return;
                }

                try
                {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e)
                {
                    Logger.w(TAG, "ping: Thread interrupted ex");
                    e.printStackTrace();
                }

                if (!Utils.isMyServiceRunning(PwService.class, false))
                {
                    disconnect(new DisconnectListener()
                    {
                        @Override
                        public void onDone()
                        {
                            Logger.w(TAG, "ping: disconnect pwservice not running");
                        }
                    });
                }

                Logger.w(TAG, "ping: send ping");

                try
                {
                    JsonObject ping = new JsonObject();
                    ping.addProperty("action", "ping");

                    sslSocket.getOutputStream().write(ping.toString().concat("\n").getBytes());
                    sslSocket.getOutputStream().flush();

                    // This queues a new executor task rather than recursing on this thread's
                    // stack.
                    ping();
                }
                catch (Exception e)
                {
                    Logger.w(TAG, "ping: Socket disconnected " + e);
                    Logger.e(TAG, "Socket disconnected: " + e);
                    e.printStackTrace();

                    mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pwConnectionListener.onPwDisconnected(manualDisconnect, e);
                            reconnectOnException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the executor. Closing the socket with manualDisconnect set lets the read loop end
     * without a reconnect; after that, any pending delayed reconnect is removed, the state drops
     * to STATE_NOT_CONNECTED, and only then is onDone posted to the main thread.
     */
    public void disconnect(DisconnectListener disconnectListener)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                disconnectSocket();

                if (reconnectHandler != null)
                {
                    reconnectHandler.removeCallbacks(reconnectRunnable);
                }

                setConnectionState(STATE_NOT_CONNECTED);

                mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        disconnectListener.onDone();
                    }
                });
            }
        });
    }

    /**
     * Starts a session only from STATE_NOT_CONNECTED. The check and the move to STATE_CONNECTING
     * happen under one lock, so two connect calls, such as a user action and a ReconnectRunnable,
     * cannot both go on. Clearing manualDisconnect here turns reconnects back on after an earlier
     * disconnect.
     */
    public void connect()
    {
        synchronized (this)
        {
            if (connectionState != STATE_NOT_CONNECTED)
            {
                Logger.d(TAG, "connect: connecting or is connected.  State: " + connectionState);
                return;
            }
            setConnectionState(STATE_CONNECTING);

            manualDisconnect = false;

        }

        Logger.d(TAG, "CALLING CONNECT " + this);

        App.app.connectionStatus.setPwConnecting();
        // The task connects and then stays inside startListening until the socket ends; both
        // failure stages report to the listener on the main thread and ask for a reconnect.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    connectSocket();
                    setConnectionState(STATE_OPENED);
                    mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pwConnectionListener.onPwConnected();
                        }
                    });
                }
                catch (Exception e)
                {
                    setConnectionState(STATE_NOT_CONNECTED);

                    Logger.d(TAG, "connectAndInit: Could not connect");
                    e.printStackTrace();
                    mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pwConnectionListener.onPwConnectionError(e);
                            reconnectOnException(e);
                        }
                    });
                    return;
                }
                // startListening can only end by throwing, so this catch handles every end of the
                // session, whether orderly or not.
                try
                {
                    startListening();
                }
                catch (Exception e)
                {
                    Logger.d(TAG, "Socket disconnected");

                    // Closing the TLS socket also closes the plain socket under it, because it was
                    // created with autoClose set to true.
                    if (sslSocket != null && !sslSocket.isClosed())
                    {
                        try
                        {
                            sslSocket.close();
                        }
                        catch (IOException e1)
                        {
                        }
                    }

                    e.printStackTrace();
                    mainThreadHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Here the state is reset on the main thread, while a failed
                            // connectSocket above resets it on the worker thread.
                            setConnectionState(STATE_NOT_CONNECTED);
                            pwConnectionListener.onPwDisconnected(manualDisconnect, e);
                            reconnectOnException(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Performs the plaintext upgrade: it sends a STARTTLS line, requires the one reply line to
     * equal ok ignoring case, then wraps the same socket in TLS, runs the handshake and checks the
     * certificate against the host name. On any refusal the socket is closed and an SSLException
     * is thrown, which connect reports as a connection error.
     */
    private void connectSocket() throws Exception
    {
        Logger.d(TAG, "connectSocket");

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust managers and random
        // source.
        sslContext.init(null, null, null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        Socket socket = new Socket(address, port);

        // Ask the server to upgrade the plain connection to TLS
        socket.getOutputStream().write("STARTTLS\n".getBytes());
        socket.getOutputStream().flush();

        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        Logger.d(TAG, "line: " + line);
        if (!(line != null && line.equalsIgnoreCase("ok")))
        {
            socket.close();
            throw new SSLException("Server does not support SSL");
        }

        SSLParameters params = sslContext.getDefaultSSLParameters();

        ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(params.getProtocols()));
        Logger.d(TAG, "protocols: " + protocols);
        protocols.remove("SSLv3");

        ArrayList<String> ciphers = new ArrayList<String>(Arrays.asList(params.getCipherSuites()));
        Logger.d(TAG, "ciphers: " + ciphers);
        // Keeps only those of the three listed suites that the platform offers by default, so the
        // handshake can offer no other suite.
        ciphers.retainAll(Arrays.asList(
                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA"));
        params.setCipherSuites(ciphers.toArray(new String[ciphers.size()]));

        // A new TLS socket, and with it a new request pipe, is made only when there is no usable
        // one.
        if (sslSocket == null || !sslSocket.isConnected() || sslSocket.isClosed())
        {
            sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, address, port, true);
            sslSocket.setSSLParameters(params);
            sslSocket.startHandshake();
            // For a raw SSLSocket the handshake does not check the host name, so the default HTTPS
            // verifier is applied to the session here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(address, sslSocket.getSession()))
            {
                sslSocket.close();
                throw new SSLException("Server certificate does not match host " + address);
            }

            pwRequestPipe = new PwRequestPipe(sslSocket);
        }
        Logger.d(TAG, "connectSocket for: " + this + " requestPipe is:" + pwRequestPipe);
    }

    /**
     * Stops future reconnects without closing anything; the read loop also exits after its next
     * line arrives.
     */
    public void cancelReconnect()
    {
        manualDisconnect = true;
    }

    /**
     * Does nothing after a manual disconnect. Otherwise it reports the failure message to the
     * connection status and, when App reports connectivity, schedules ReconnectRunnable after 3000
     * ms; if that reconnect finds a state other than STATE_NOT_CONNECTED, it returns at connect's
     * first check.
     */
    public void reconnectOnException(Exception e)
    {
        if (!manualDisconnect)
        {
            Logger.d(TAG, "reconnectOnException: " + e.getMessage());
            e.printStackTrace();
            App.app.connectionStatus.setPwStatus(false, 0, e.getMessage());
            if (App.app.isConnected())
                reconnectHandler.postDelayed(reconnectRunnable, 3000);
        }
    }

    /**
     * Goes through connect, so all of connect's guards apply to automatic retries.
     */
    private class ReconnectRunnable implements Runnable
    {
        public void run()
        {
            Logger.d(TAG, "ReconnectRunnable running...");
            connect();
        }
    }

    /**
     * The command takes the request pipe that is current at this moment, so it must be prepared
     * after connect has opened the socket. A command prepared before a reconnect keeps writing to
     * the earlier socket, while all commands share the one response pipe.
     */
    public <T> PwCommand<T> preparePwCommand(PwCommandBody body, Class<T> responseClass)
    {
        return new PwCommand(this.pwRequestPipe, this.pwResponsePipe, body, responseClass, this.mainThreadHandler);
    }

    public InitCommand prepareInitCommand(PwCommandBody body)
    {
        return new InitCommand(this.pwRequestPipe, this.pwResponsePipe, body, this.mainThreadHandler);
    }

    /**
     * Marks the close as intentional before closing, so the read loop's exit in connect schedules
     * no reconnect.
     */
    private void disconnectSocket()
    {
        manualDisconnect = true;

        closeSocket();
    }

    /**
     * Unlike disconnectSocket, leaves manualDisconnect alone, so the read loop's end still
     * schedules a reconnect.
     */
    private void closeSocket()
    {
        try
        {
            if (sslSocket != null)
            {
                sslSocket.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Blocks on the calling executor thread, reading one JSON object per line. A line that fails
     * to parse or to dispatch is logged and skipped without ending the loop. The loop ends at end
     * of stream, or when manualDisconnect is seen before the next read, and the method then
     * throws, so connect's catch runs the disconnect handling.
     */
    private void startListening() throws Exception
    {
        String line = null;
        JsonObject response;
        BufferedReader reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
        while (!manualDisconnect)
        {
            {
                line = reader.readLine();
                if (line == null)
                {
                    break;
                }

                try
                {
                    response = gson.fromJson(line, JsonElement.class).getAsJsonObject();
                    // Registered events go to the event listener; everything else, including
                    // unregistered events, is offered to the response listeners.
                    if (!handlePwEvent(response))
                    {
                        pwResponsePipe.notifyListeners(response);
                    }
                }
                catch (Exception e)
                {
                    Logger.w(TAG, "Error processing response:\n" + line);
                    e.printStackTrace();
                }
            }
        }
        Logger.d(TAG, "startListening: while exited; manualDisconnect "+manualDisconnect+ " line:" + line);
        throw new SocketClosedException("Socket disconnected or is null");
    }

    /**
     * Returns true only when the message has type "event" and its event name is registered; Gson
     * then converts the message into the registered class and hands it to pwEventListener on the
     * reading thread. An event message without an "event" field throws here, and the read loop
     * logs it and skips it.
     */
    private boolean handlePwEvent(JsonObject response)
    {
        Logger.d(TAG, "handlePwEvent " + response);
        if (response.has("type") && response.get("type").getAsString().equals("event"))
        {
            String event = response.get("event").getAsString();
            if (eventListeners.containsKey(event))
            {
                Class eventClass = this.eventListeners.get(event);
                pwEventListener.onPwEvent(gson.fromJson(response, eventClass));
                return true;
            }
            Logger.d(TAG, "no eventListener registered for " + event);
        }

        return false;
    }

    /**
     * Registering a name again replaces its class.
     */
    public void registerEventListener(String eventName, Class eventClass)
    {
        eventListeners.put(eventName, eventClass);
    }

    public void unregisterEventListener(String eventName)
    {
        eventListeners.remove(eventName);
    }

    /**
     * Sends the auth request built from the stored profile, but only while the state is below
     * STATE_AUTHENTICATING. On success it stores the returned extension, secret and versions in
     * the profile, retries registration, posts LoginSuccessful and goes straight on to init; a
     * refusal closes the connection. In both cases the LoginResponse itself is then posted to the
     * EventBus.
     */
    public void login()
    {
        Logger.d(TAG, "login");
        synchronized (this)
        {
            if (isInState(STATE_AUTHENTICATING))
            {
                Logger.w(TAG, "login: authenticated or waiting for auth response. State: " + connectionState);
                return;
            }
            setConnectionState(STATE_AUTHENTICATING);
        }

        // This request carries the password; PwRequestPipe leaves any line containing a "password"
        // key out of its log.
        PwCommandBody login = new PwCommandBody("auth");
        login.getAction().addProperty("email", App.app.profile.getEmail());
        login.getAction().addProperty("password", App.app.profile.getPassword());
        login.getAction().addProperty("client_type", "glocom_android");
        login.getAction().addProperty("client_name", Utils.getUserAgentName());
        login.getAction().addProperty("client_build_number", 200);
        login.getAction().addProperty("internal_version", "5.0");
        login.getAction().addProperty("edition", 8);

        JsonObject events = new JsonObject();
        JsonArray eventList = new JsonArray();
        eventList.add("event_conf_talking");
        events.add("list", eventList);
        events.addProperty("allow", 0);
        login.getAction().add("events", events);

        PwCommand call = this.preparePwCommand(login, LoginResponse.class);
        call.enqueue(new PwCommand.Callback<LoginResponse>()
        {
            @Override
            public void onCompleted(LoginResponse loginResponse)
            {
                Logger.d(TAG, "ACTION_AUTH call.enqueue onCompleted: " + loginResponse);

                if (loginResponse.isSuccessful())
                {
                    App.app.connectionStatus.setPwConnected();
                    setConnectionState(STATE_AUTH_SUCCESS);
                    App.app.profile
                            .setExtension(loginResponse.getExtension())
                            .setSecret(loginResponse.getSecret())
                            .setPBXVersion(loginResponse.getPbxwareVersion())
                            .setProtocolVersion(String.valueOf(loginResponse.getProtocolVersion()))
                            .setTenantCode(loginResponse.getTenantCode()).save()
                    ;

                    if (App.app.pwService != null)
                    {
                        try
                        {
                            App.app.pwService.retryRegisterIfNeeded("onLoginResponse");
                        }
                        catch (PjSipException e)
                        {
                            Logger.w(TAG, "retryRegisterIfNeeded error: " + e);
                            e.printStackTrace();
                        }
                    }

                    EventBus.getDefault().post(new PwEvents.LoginSuccessful());

                    handleInit();
                }
                else
                {
                    // Unlike onError, a refused login schedules no reconnect. The socket is closed,
                    // so a later connect builds a new one instead of a second read loop on it.
                    disconnect(() -> Logger.d(TAG, "login refused, socket closed"));
                    // Set here at once, because disconnect only runs later on the executor.
                    setConnectionState(STATE_NOT_CONNECTED);
                    App.app.connectionStatus.setPwStatus(false, 0, loginResponse.getErrorMessage());

                    // Some error codes add a step: 102 also stops the service, 110 stores the code
                    // together with the message in the status, and 103 sets the status back to
                    // connecting.
                    if (loginResponse.getErrorCode() == 102 && App.app.pwService != null)
                    {
                        App.app.pwService.stopAll();
                    }

                    if (loginResponse.getErrorCode() == 110)
                    {
                        App.app.connectionStatus.setPwStatus(false, loginResponse.getErrorCode(), loginResponse.getErrorMessage());
                    }

                    if (loginResponse.getErrorCode() == 103)
                    {
                        App.app.connectionStatus.setPwConnecting();
                    }
                }
                EventBus.getDefault().post(loginResponse);
            }

            @Override
            public void onError(Throwable throwable)
            {
                Logger.w(TAG, "login: ACTION_AUTH call.enqueue onError " + throwable);
                // The socket is closed, so the reconnect builds a new one instead of a second
                // read loop on it.
                closeSocket();
                setConnectionState(STATE_NOT_CONNECTED);
                reconnectOnException(new Exception(throwable.getMessage()));
            }
        });
    }

    /**
     * Sends one init request that bundles ten sub-actions; its reply list goes to
     * onPwInitComplete, and the state reaches STATE_READY. On failure the socket is closed while
     * manualDisconnect stays as it is, so both this callback and the read loop's exit can ask for
     * a reconnect, and the second connect returns at its state check.
     */
    private void handleInit()
    {
        setConnectionState(STATE_INITIALIZING);
        PwCommandBody initBody = new PwCommandBody("init");

        JsonArray actions = new JsonArray();

        JsonObject meetmeObj = new JsonObject();
        meetmeObj.addProperty("action", "cmd_meetme_list");
        actions.add(meetmeObj);

        JsonObject extObj = new JsonObject();
        String cs = App.app.profile != null ? App.app.profile.getExtensionsPWChecksum() : "";
        extObj.addProperty("action", "extensions");
        extObj.addProperty("checksum", cs);
        actions.add(extObj);

        JsonObject vmObj = new JsonObject();
        vmObj.addProperty("action", "cmd_vm_list");
        actions.add(vmObj);

        JsonObject sysObj = new JsonObject();
        sysObj.addProperty("action", "sys_info");
        actions.add(sysObj);

        JsonObject featObj = new JsonObject();
        featObj.addProperty("action", "cmd_sys_features");
        actions.add(featObj);

        JsonObject confObj = new JsonObject();
        confObj.addProperty("action", "cmd_pbxware_config");
        actions.add(confObj);

        JsonObject hintObj = new JsonObject();
        hintObj.addProperty("action", "cmd_hints");
        actions.add(hintObj);

        JsonObject dbObj = new JsonObject();
        dbObj.addProperty("action", "cmd_get_dashboard_data");
        actions.add(dbObj);

        JsonObject addDataObj = new JsonObject();
        addDataObj.addProperty("action", "cmd_get_enhanced_services");
        actions.add(addDataObj);

        JsonObject callsObj = new JsonObject();
        callsObj.addProperty("action", "cmd_calls");
        actions.add(callsObj);

        initBody.getAction().add("actions", actions);
        InitCommand initCall = prepareInitCommand(initBody);
        initCall.enqueue(new PwCommand.Callback<InitResponse>()
        {
            @Override
            public void onCompleted(InitResponse initResponse)
            {
                Logger.dL(TAG, "handleInit:ACTION_INIT onCompleted: " + initResponse);
                setConnectionState(STATE_READY);
                pwConnectionListener.onPwInitComplete(initResponse.getInitResponses());
            }

            @Override
            public void onError(Throwable throwable)
            {
                Logger.w(TAG, "handleInit: ACTION_INIT call.enqueue onError " + throwable);
                closeSocket();
                setConnectionState(STATE_NOT_CONNECTED);
                reconnectOnException(new Exception(throwable.getMessage()));
            }
        });
    }

    /**
     * True only for a socket that has connected and has not been closed locally; a peer that
     * dropped without being noticed yet still counts as connected.
     */
    public boolean hasConnectedSocket()
    {
        return sslSocket != null && sslSocket.isConnected() && !sslSocket.isClosed();
    }

    /**
     * startListening throws this to mark the end of its read loop.
     */
    public class SocketClosedException extends Exception
    {
        public SocketClosedException(String s)
        {
            super(s);
        }
    }

    /**
     * onPwConnected, onPwDisconnected and onPwConnectionError are posted through the main-thread
     * handler.
     */
    public interface PwConnectionListener
    {
        public void onPwConnected();

        public void onPwDisconnected(boolean manualDisconnect, Throwable throwable);

        public void onPwConnectionError(Throwable e);

        public void onPwInitComplete(List<JsonObject> list);
    }

    public interface PwEventListener
    {
        void onPwEvent(Object pwEvent);
    }

    public interface DisconnectListener
    {
        public void onDone();
    }
}
