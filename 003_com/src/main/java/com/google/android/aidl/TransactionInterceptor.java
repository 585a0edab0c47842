/*
 * Takes an incoming AidlStub transaction in place of the stub's own dispatch, and its result
 * becomes onTransact's return value.
 */
package com.google.android.aidl;

import android.os.Parcel;
import android.os.RemoteException;

public interface TransactionInterceptor {

  boolean intercept(AidlStub stub, int code, Parcel request, Parcel response, int flags) throws RemoteException;

}
