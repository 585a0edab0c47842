// Stand-in for the socket-verification library's network result listener.
package com.payu.socketverification.interfaces;

public interface PayuNetworkAsyncTaskInterface {
    /** The response body, or null when the request failed, with the tag the task was given. */
    void onPayuNetworkAsyncTaskResponse(String response, String tag);
}
