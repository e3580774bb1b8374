// Stand-in for the Play Store's in-app billing service (not served by any registry): a bound
// Service whose binder always answers "unpaid": getPurchases lists no purchases, getBuyIntent
// gives no BUY_INTENT (RESPONSE_CODE 4, item unavailable), consumePurchase answers 8 (item not
// owned). Only setPaidForTest makes getBuyIntent hand out a buy intent whose purchase counts as paid.
// Robolectric does not resolve bindService intents; a test hands the binder to the app with
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
//       new ComponentName(application, InAppBillingService.class), InAppBillingService.newBinder());
// Without that, Robolectric connects the app with a null binder, which the app treats as
// "no Google account / billing unavailable".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingService extends Service {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static PendingIntent paidBuyIntent;
    private static String paidPurchaseData;

    /**
     * For tests only: getBuyIntent answers RESULT_OK with this BUY_INTENT (null: unpaid again), and
     * the purchase it starts counts as paid; paidPurchaseDataForTest then holds its data.
     */
    public static synchronized void setPaidForTest(@Nullable PendingIntent buyIntent) {
        paidBuyIntent = buyIntent;
        paidPurchaseData = null;
    }

    /** For tests only: the INAPP_PURCHASE_DATA the Play purchase screen returns for the last paid buy intent. */
    @Nullable
    public static synchronized String paidPurchaseDataForTest() {
        return paidPurchaseData;
    }

    /** The binder that bindService would deliver. */
    public static IBinder newBinder() {
        return new Unpaid();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return newBinder();
    }

    private static final class Unpaid extends IInAppBillingService.Stub {

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (InAppBillingService.class) {
                if (paidBuyIntent != null) {
                    long now = System.currentTimeMillis();
                    try {
                        paidPurchaseData = new JSONObject()
                                .put("orderId", "standin-order-" + now)
                                .put("packageName", packageName)
                                .put("productId", sku)
                                .put("purchaseTime", now)
                                .put("purchaseState", 0)
                                .put("developerPayload", developerPayload)
                                .put("purchaseToken", "standin-token-" + now)
                                .toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    result.putParcelable("BUY_INTENT", paidBuyIntent);
                    return result;
                }
            }
            // Every product is unavailable here, whatever the sku; the Play Store answers 0 with a
            // BUY_INTENT for a product that exists and is not yet owned.
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            // The lists are always empty here, so no purchase is ever owned; the Play Store lists
            // the account's owned items with their purchase data and signatures.
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Always 8 here, for any token; the Play Store consumes a purchase the account owns
            // and answers 0.
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
