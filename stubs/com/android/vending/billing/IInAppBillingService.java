// Stand-in for the Play billing v3 AIDL interface com.android.vending.billing.IInAppBillingService
// (not served by any registry): the interface and its Stub, written by hand with the calls the app
// makes. asInterface returns the in-process implementation behind the binder (null for null or a
// foreign binder). The implementation is InAppBillingService's binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            // A binder from another process gives null here, whereas generated AIDL code wraps it
            // in a Proxy that forwards each call through transact.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
