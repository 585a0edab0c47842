// Stand-in for the socket-verification library's listener of the push server's answers.
package com.payu.socketverification.interfaces;

public interface PayUSocketEventListener {
    void getSocketResult(String referenceId, String merchantTxnId, String status, boolean txnRefunded);

    void errorReceived(int errorCode, String errorMsg);

    void transactionCancelled();

    void onSocketCreated();
}
