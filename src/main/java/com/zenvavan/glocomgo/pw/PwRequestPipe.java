/*
 * Writes requests to one TLS socket as newline-terminated strings, one at a time and in the order
 * they were submitted, on a single-thread executor, so callers never block on network output. Each
 * write reports onDone after the flush, or onError with the exception; a successful write also
 * logs what was sent, unless it contains a password key.
 */
package com.zenvavan.glocomgo.pw;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public class PwRequestPipe
{
    private static final String TAG = PwRequestPipe.class.getSimpleName();

    /**
     * One thread keeps lines from different requests from interleaving on the stream; an executor
     * set through setExecutor with more threads would lose that ordering.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private SSLSocket socket;

    public PwRequestPipe(SSLSocket socket)
    {
        this.socket = socket;
    }

    public Executor getExecutor()
    {
        return executor;
    }

    public void setExecutor(Executor executor)
    {
        this.executor = executor;
    }

    public SSLSocket getSocket()
    {
        return socket;
    }

    public void setSocket(SSLSocket socket)
    {
        this.socket = socket;
    }

    /**
     * Returns at once; the listener is called later on the executor thread.
     */
    public void write(final String data, final PwRequestListener pwRequestListener)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    socket.getOutputStream().write(data.concat("\n").getBytes());
                    socket.getOutputStream().flush();
                    pwRequestListener.onDone();
                    // Requests carrying credentials are not written to the log
                    Logger.d(TAG, "sent:\n" + (data.contains("\"password\"") ? "<redacted>" : data));
                }
                catch (Exception e)
                {
                    Logger.d(TAG, "failed to write to socket:\n" + socket);
                    e.printStackTrace();
                    pwRequestListener.onError(e);
                }
            }
        });
    }

    public interface PwRequestListener
    {
        public void onDone();

        public void onError(Throwable error);

    }
}
