// Stand-in for the socket-verification library's HTTP task: a real request with HttpURLConnection.
package com.payu.socketverification.core;

import android.os.AsyncTask;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one request off the main thread and posts a body as a form when one is set. It hands the
 * UTF-8 response, or null on any I/O or runtime failure, to the listener with its tag.
 */
public class PayUNetworkAsyncTask extends AsyncTask<PayUNetworkAsyncTaskData, Void, String> {

    private final PayuNetworkAsyncTaskInterface listener;
    private final String tag;

    public PayUNetworkAsyncTask(PayuNetworkAsyncTaskInterface listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected String doInBackground(PayUNetworkAsyncTaskData... data) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(data[0].getUrl()).openConnection();
            connection.setRequestMethod(data[0].getHttpMethod() == null ? "GET" : data[0].getHttpMethod());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (data[0].getPostData() != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data[0].getPostData().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error statuses make getInputStream throw, so they also end in null.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        listener.onPayuNetworkAsyncTaskResponse(response, tag);
    }
}
