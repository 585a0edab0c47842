/*
 * Defines the callback that delivers the ready-to-pay result. A Stub subclass receives it as
 * binder transaction code 1, which dispatchTransact decodes into one boolean for
 * onReadyToPayResult.
 */
package com.google.android.apps.nbu.paisa.inapp.aidl;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.AidlParcelUtils;
import com.google.android.aidl.AidlStub;

/** Callback for {@link IsReadyToPayService}. */
public interface IsReadyToPayServiceCallback extends IInterface {

  /** Returns user's eligibility to pay using Google Pay. */
  void onReadyToPayResult(boolean isReadyToPay) throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public abstract static class Stub extends AidlStub implements IsReadyToPayServiceCallback {

    public Stub() {
      // The sender must write this same descriptor as its token, because AidlStub checks the token
      // before dispatching.
      super("com.google.android.apps.nbu.paisa.inapp.aidl.IIsReadyToPayServiceCallback");
    }

    @Override
    protected boolean dispatchTransact(int code, Parcel request, Parcel response, int flags)
        throws RemoteException {
      switch (code) {
        case 1:
          onReadyToPayResult(AidlParcelUtils.readBoolean(request));
          return true;
      }
      // Any code other than 1 returns false, which reports the transaction as not handled.
      return false;
    }
  }
}
