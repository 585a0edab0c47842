// Stand-in for the analytics library's shared event logger, one per cache file.
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one shared logger for each cache file path, created on first request.
 */
public class PayUAnalytics extends PayUDeviceAnalytics {

    private static final Map<String, PayUAnalytics> INSTANCES = new HashMap<>();

    private PayUAnalytics(Context context, String cacheName) {
        super(context, cacheName);
    }

    public static synchronized PayUAnalytics getInstance(Context context, String cacheName) {
        String name = context.getFilesDir() + "/" + cacheName;
        if (!INSTANCES.containsKey(name)) {
            INSTANCES.put(name, new PayUAnalytics(context, cacheName));
        }
        return INSTANCES.get(name);
    }
}
