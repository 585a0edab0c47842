// Stand-in for the socket-verification library's push client: a TCP socket to the push server at
// pushServiceUrl's host and port. The merchant key and txn id go out as one JSON line; the server's one-line
// JSON answer ({"status", "txnId", "referenceId", "txnRefunded"}) comes back to the listener on the main thread.
package com.payu.socketverification.socket;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketHandler {

    private static final SocketHandler INSTANCE = new SocketHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Socket socket;
    private SocketPaymentResponse settings;

    public static SocketHandler getInstance() {
        return INSTANCE;
    }

    public void onActivityCreated(Activity activity, PayUSocketEventListener listener) {
    }

    /** Connects in the background, then reports onSocketCreated, or error 1003 when the server can't be reached. */
    public void createSocket(SocketPaymentResponse response, Activity activity, final PayUSocketEventListener listener) {
        settings = response;
        new Thread(() -> {
            try {
                Uri uri = Uri.parse(response.getPushServiceUrl());
                Socket created = new Socket();
                created.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), 5000);
                synchronized (this) {
                    socket = created;
                }
                mainHandler.post(listener::onSocketCreated);
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> listener.errorReceived(1003, "Socket connection failed"));
            }
        }).start();
    }

    /** Sends the key and txn id, then waits sdkUpiPushExpiry seconds for the answer; no answer gives error 1003. */
    public void startSocketEvents(String merchantKey, String txnId, final PayUSocketEventListener listener, View customDialogView) {
        final Socket current;
        synchronized (this) {
            current = socket;
        }
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("merchantKey", merchantKey).put("txnId", txnId);
                current.setSoTimeout(seconds(settings.getSdkUpiPushExpiry()) * 1000);
                OutputStream out = current.getOutputStream();
                out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                String line = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8)).readLine();
                JSONObject answer = new JSONObject(line);
                close(current);
                mainHandler.post(() -> {
                    if ("cancelled".equalsIgnoreCase(answer.optString("status"))) {
                        listener.transactionCancelled();
                    } else {
                        listener.getSocketResult(answer.optString("referenceId"), answer.optString("txnId"),
                                answer.optString("status"), answer.optBoolean("txnRefunded"));
                    }
                });
            } catch (IOException | JSONException | RuntimeException e) {
                close(current);
                mainHandler.post(() -> listener.errorReceived(1003, "No answer from the push server"));
            }
        }).start();
    }

    public void onActivityPaused(Activity activity) {
        close(socket);
    }

    public void onActivityDestroyed(Activity activity) {
        close(socket);
    }

    private static int seconds(String value) {
        try {
            return Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    private synchronized void close(Socket closing) {
        if (closing == null) {
            return;
        }
        try {
            closing.close();
        } catch (IOException ignored) {
        }
        if (closing == socket) {
            socket = null;
        }
    }
}
