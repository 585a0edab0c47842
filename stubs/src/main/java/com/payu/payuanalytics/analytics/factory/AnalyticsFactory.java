// Stand-in for the analytics library's factory of loggers.
package com.payu.payuanalytics.analytics.factory;

import android.content.Context;

import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;

/**
 * Ignores the type; each call returns a new logger.
 */
public class AnalyticsFactory {

    private final Context context;

    public AnalyticsFactory(Context context) {
        this.context = context;
    }

    public Object getAnalyticsClass(AnalyticsType type) {
        return new PayUAnalytics(context);
    }
}
