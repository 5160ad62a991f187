/*
 * Runs one background thread that connects, serves the link until it ends, pauses RECONNECT_TIME
 * and connects again, stopping only after stopSocket() sets isStop. While a link is up, connect()
 * calls onSocketReceive again and again with a wrapped input stream. The wrapper raises isInputEnd
 * on end of stream or a read error. A second thread sends PING every PING_TIME for as long as its
 * socket is still the current one. The socket, its writer and the lock are shared between the
 * threads; shutting the input side is how reconnect() and stopSocket() make the read loop end and
 * reach onSocketDisconnection().
 */
package com.rennevex.knxaem.socket;

import android.util.Log;

import com.rennevex.knxaem.socket.interfaces.SocketClientResponseInterface;
import com.rennevex.knxaem.socket.interfaces.SocketCloseInterface;
import com.rennevex.knxaem.socket.utils.SocketUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Keeps one socket to SocketUtil.ADDRESS:PORT: hands its stream to the callback while it is up,
 * pings the server, and reconnects after every drop until stopSocket().
 */
public class SocketClient implements SocketCloseInterface {
    private static final String TAG = "SocketClient";
    private static final String PING = "{\"type\":\"ping\"}";
    private static final long PING_TIME = 3000;
    private static final long RECONNECT_TIME = 3000;
    private static final int CONNECT_TIMEOUT = 5000;

    private final SocketClientResponseInterface<InputStream> socketClientResponseInterface;
    private final Object lock = new Object();
    /**
     * Written by stopSocket() on the caller's thread and read by the connect and ping threads,
     * hence volatile.
     */
    private volatile boolean isStop = false;
    private volatile Socket socket;
    private volatile PrintWriter printWriter;
    /**
     * Set by the wrapped stream on the reading thread; it is the read loop's signal that the link
     * has ended.
     */
    private volatile boolean isInputEnd;

    public SocketClient(SocketClientResponseInterface<InputStream> socketClientResponseInterface) {
        this.socketClientResponseInterface = socketClientResponseInterface;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    connect();
                    if (!isStop) {
                        // This pause uses the same lock that onSocketDisconnection() and
                        // stopSocket() pass to toNotifyAll.
                        SocketUtil.toWait(lock, RECONNECT_TIME);
                    }
                }
            }
        }, TAG).start();
    }

    private void connect() {
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(SocketUtil.ADDRESS, SocketUtil.PORT), CONNECT_TIMEOUT);
            printWriter = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            // The wrapper sees every read the callback makes, so the loop learns the link has
            // ended without the callback reporting it.
            InputStream inputStream = new FilterInputStream(s.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    try {
                        int n = super.read(b, off, len);
                        if (n == -1) {
                            isInputEnd = true;
                        }
                        return n;
                    } catch (IOException e) {
                        isInputEnd = true;
                        throw e;
                    }
                }
            };
            // Cleared before the socket is published so that a flag from an earlier link cannot
            // end this link's loop at once.
            isInputEnd = false;
            socket = s;
            // A stopSocket() that ran during connect() saw no socket to shut down, so this check
            // closes the new socket itself.
            if (isStop) {
                onSocketDisconnection();
                return;
            }
            socketClientResponseInterface.onSocketConnect();
            startPing(s);
            // The callback is expected to consume the stream; the loop only ends once the wrapper
            // has seen end of stream or an error, or once stopping begins.
            while (!isStop && !isInputEnd) {
                socketClientResponseInterface.onSocketReceive(inputStream, SocketUtil.SUCCESS);
            }
            onSocketDisconnection();
        } catch (IOException e) {
            Log.e(TAG, "connect: " + e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            // No failure is reported once stopping has begun, so the callback never hears of
            // errors caused by the shutdown.
            if (!isStop) {
                socketClientResponseInterface.onSocketDisable(e.toString(), SocketUtil.FAILED);
            }
        }
    }

    private void startPing(final Socket s) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketUtil.toWait(lock, PING_TIME);
                // Comparing with the socket it was started for makes an older ping thread exit
                // once a reconnect has replaced that socket.
                while (!isStop && socket == s && !s.isClosed()) {
                    SocketUtil.write2Stream(PING, printWriter);
                    SocketUtil.toWait(lock, PING_TIME);
                }
            }
        }, TAG + "-ping").start();
    }

    @Override
    public void onSocketDisconnection() {
        // The socket is read and cleared first, so the ping thread's socket == s test fails before
        // the socket is closed.
        Socket s = socket;
        socket = null;
        SocketUtil.closePrintWriter(printWriter);
        printWriter = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SocketUtil.toNotifyAll(lock);
        if (!isStop) {
            socketClientResponseInterface.onSocketDisable("socket disconnected", SocketUtil.FAILED);
        }
    }

    @Override
    public void onSocketShutdownInput() {
        Socket s = socket;
        if (s != null) {
            SocketUtil.inputStreamShutdown(s);
        }
    }

    /**
     * Drops the current link; it reconnects.
     */
    public void reconnect() {
        // Only the input side is shut; the read loop then sees end of stream, tears the link down,
        // and the main thread connects again after its pause.
        onSocketShutdownInput();
    }

    /**
     * Ends the link for good.
     */
    public void stopSocket() {
        // isStop must be set before the input is shut, so the ending read loop and the reconnect
        // thread both see it and do not connect again.
        isStop = true;
        onSocketShutdownInput();
        SocketUtil.toNotifyAll(lock);
    }
}
