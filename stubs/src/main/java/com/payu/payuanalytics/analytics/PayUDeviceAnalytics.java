// Stand-in for the analytics library's event store: each event is appended as one line to a file of the
// cache's name in the app's files folder. The upload to the analytics service is not rebuilt.
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PayUDeviceAnalytics {

    private final File file;

    public PayUDeviceAnalytics(Context context, String cacheName) {
        file = new File(context.getFilesDir(), cacheName);
    }

    public synchronized void log(String event) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(event + "\n");
        } catch (IOException ignored) {
        }
    }
}
