package com.google.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Server-side base class for AIDL interfaces.
 */
public abstract class AidlStub extends Binder implements IInterface {

  /**
   * This is shared by every stub in the process. While it is null, transactions go straight to
   * dispatchTransact.
   */
  private static TransactionInterceptor interceptor;

  protected AidlStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  protected boolean handleFrameworkTransact(int code, Parcel request, Parcel response, int flags)
      throws RemoteException {
    // Codes above LAST_CALL_TRANSACTION are Binder's reserved system codes and get Binder's default handling.
    // Lower codes must carry this stub's interface token, and enforceInterface throws if the token
    // does not match.
    if(code > IBinder.LAST_CALL_TRANSACTION) {
      return super.onTransact(code, request, response, flags);
    } else {
      request.enforceInterface(getInterfaceDescriptor());
      return false;
    }
  }

  @Override
  public boolean onTransact(int code, Parcel request, Parcel response, int flags) throws RemoteException {
    boolean handled = handleFrameworkTransact(code, request, response, flags);
    if(handled) return true;

    // The static is read once so the null check and the call use the same interceptor.
    TransactionInterceptor interceptor = AidlStub.interceptor;
    if(interceptor == null) {
      return dispatchTransact(code, request, response, flags);
    }
    return interceptor.intercept(this, code, request, response, flags);
  }

  protected abstract boolean dispatchTransact(int code, Parcel request, Parcel response, int flags) throws RemoteException;
}
