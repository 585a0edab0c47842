// Stand-in for the analytics library's newer event logger: appends events to the "payu_analytics" file.
package com.payu.payuanalytics.analytics.model;

import android.content.Context;

import com.payu.payuanalytics.analytics.PayUDeviceAnalytics;

public class PayUAnalytics extends PayUDeviceAnalytics {

    public PayUAnalytics(Context context) {
        super(context, "payu_analytics");
    }
}
