/*
 * Base class for binder client proxies. A subclass gets a parcel from createRequestParcel, which
 * writes the interface token first, then writes its arguments and passes the parcel to transact,
 * which sends it one-way.
 */
package com.google.android.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side base class for AIDL interfaces.
 */
public abstract class AidlClientBase implements IInterface {

  private final IBinder remote;
  private final String descriptor;

  protected AidlClientBase(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return this.remote;
  }

  protected Parcel createRequestParcel() {
    Parcel request = Parcel.obtain();
    request.writeInterfaceToken(descriptor);
    return request;
  }

  protected void transact(int code, Parcel request) throws RemoteException {
    try {
      // With FLAG_ONEWAY and a null reply parcel, the call returns without waiting and brings back
      // no reply data.
      remote.transact(code, request, null, IBinder.FLAG_ONEWAY);
    } finally {
      // Recycling in finally returns the parcel even if transact throws, so callers must not use
      // the request afterwards.
      request.recycle();
    }
  }
}
