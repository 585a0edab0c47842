package com.google.android.apps.nbu.paisa.inapp.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.aidl.AidlClientBase;
import com.google.android.aidl.AidlParcelUtils;
import com.google.android.aidl.AidlStub;

/** The in-app payments API allowing clients to determine if user can pay using Google Pay. */
public interface IsReadyToPayService extends IInterface {

  /** Checks user's eligibility to pay using Google Pay. */
  abstract void checkIsReadyToPay(IsReadyToPayRequest request, IsReadyToPayServiceCallback callback)
      throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public abstract static class Stub extends AidlStub implements IsReadyToPayService {

    public Stub() {
      // This descriptor must match the one the Proxy writes, character for character, or
      // enforceInterface rejects the call.
      super("com.google.android.apps.nbu.paisa.inapp.aidl.IIsReadyToPayService");
    }

    /**
     * Casts already-existing {@link IsReadyToPayService} object or creates a new proxy
     * otherwise.
     */
    public static IsReadyToPayService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In the same process this returns the stub itself, so calls skip IPC entirely. Across
      // processes it returns null and a Proxy is built.
      IInterface iin = obj.queryLocalInterface("com.google.android.apps.nbu.paisa.inapp.aidl.IIsReadyToPayService");
      return (iin instanceof IsReadyToPayService) ? (IsReadyToPayService) iin : new Proxy(obj);
    }

    /** Proxy to a remote {@link IsReadyToPayService}. */
    public static class Proxy extends AidlClientBase implements IsReadyToPayService {
      @Override
      public void checkIsReadyToPay(
          IsReadyToPayRequest request, IsReadyToPayServiceCallback callback)
          throws RemoteException {
        Parcel request0 = createRequestParcel();
        // The request is written before the callback binder, and the receiving side must read them
        // in that same order.
        AidlParcelUtils.writeParcelable(request0, request);
        AidlParcelUtils.writeStrongInterface(request0, callback);
        // Code 1 must match the service's dispatch code. The call is one-way, so the result
        // arrives only through the callback.
        transact(1, request0);
      }

      Proxy(IBinder remote) {
        super(remote, "com.google.android.apps.nbu.paisa.inapp.aidl.IIsReadyToPayService");
      }
    }
  }
}
