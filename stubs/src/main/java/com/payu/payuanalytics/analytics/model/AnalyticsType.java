// Stand-in for the analytics library's kinds of logger.
package com.payu.payuanalytics.analytics.model;

public enum AnalyticsType {
    PAYU_ANALYTICS
}
