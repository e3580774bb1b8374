/*
 * Robolectric tests for the ad-free purchase screens, driven by a product list seeded into
 * preferences and an in-process billing service bound through the shadow application.
 * setPaidForTest decides whether that service hands back a purchase intent, and tearDown resets it
 * so no test inherits a paid state. A paid purchase is fed back through onActivityResult. The
 * screen then sends it to the test server and stores the end date locally, and both are checked.
 */
package com.daltaren.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;

import backend.BackendServer;

/** The ad-free purchase over the billing stand-in: prices shown, unpaid ends with nothing unlocked, a paid purchase is recorded. */
@RunWith(RobolectricTestRunner.class)
public class AdFreeTest {

    /**
     * Three products in the JSON form the screens read from preferences: prices are strings,
     * discount is a percentage, and the month product has a discount of zero.
     */
    private static final String PRODUCTS = "["
            + "{\"id\":\"1\",\"store_id\":\"daltaren_adfree_month\",\"discount\":\"0\",\"name_de\":\"1 Monat\",\"name_en\":\"1 month\",\"price_eur\":\"4.99\",\"price_usd\":\"5.49\"},"
            + "{\"id\":\"2\",\"store_id\":\"daltaren_adfree_year\",\"discount\":\"20\",\"name_de\":\"1 Jahr\",\"name_en\":\"1 year\",\"price_eur\":\"39.99\",\"price_usd\":\"44.99\"},"
            + "{\"id\":\"3\",\"store_id\":\"daltaren_adfree_2years\",\"discount\":\"35\",\"name_de\":\"2 Jahre\",\"name_en\":\"2 years\",\"price_eur\":\"59.99\",\"price_usd\":\"64.99\"}]";

    private BackendServer server;
    private String userId;
    private SharedPreferences prefs;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        userId = server.createUser("alice", "secret1", "alice@example.com", "FEMALE");
        TestBackend.login(server, "alice", "secret1");
        app = TestBackend.context();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Seeded before any activity is built, so the screens find the products when they load
        // them.
        prefs.edit().putString("products", PRODUCTS).commit();
    }

    @After
    public void tearDown() {
        // Clears the static purchase intent so the next test starts unpaid.
        InAppBillingService.setPaidForTest(null);
        server.stop();
    }

    /**
     * Makes bindService with the billing action and package resolve to the local service's binder,
     * and tests that skip this call get no billing connection.
     */
    private void connectBilling() {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName(app, InAppBillingService.class), InAppBillingService.newBinder());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unpaidPurchaseUnlocksNothing() throws Exception {
        connectBilling();
        AdFreeActivity activity = Robolectric.buildActivity(AdFreeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Shown prices use the price_usd field with a dollar sign: "5.49" becomes "$5.49", and
        // discount "35" becomes "Save 35%".
        assertEquals("$5.49", text(activity, R.id.priceMonth));
        assertEquals("$44.99", text(activity, R.id.priceYear));
        assertEquals("Save 35%", text(activity, R.id.discount2Years));
        // A zero discount hides its label with INVISIBLE, which keeps the label's space in the
        // layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.discountMonth).getVisibility());

        activity.findViewById(R.id.radioYearArea).performClick();
        // Tapping the year row selects that option and unchecks the month option.
        assertFalse(((RadioButton) activity.findViewById(R.id.radioMonth)).isChecked());
        activity.findViewById(R.id.startPurchaseWallet).performClick();
        ShadowLooper.idleMainLooper();

        // With no purchase intent set, no intent sender is started, nothing is recorded and the
        // purchase section stays visible.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(0, server.records("purchases").length());
        assertFalse(prefs.getBoolean("adfree_activated", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseSection).getVisibility());
    }

    @Test
    public void withoutBillingServiceAsksForGoogleAccount() {
        AdFreeActivity activity = Robolectric.buildActivity(AdFreeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.startPurchaseWallet).performClick();

        // Without the binding, starting a purchase shows the dialog saying a Google account is
        // required.
        assertNotNull(SettingsTest.dialogWithMessage(activity.getString(R.string.googleAccountRequiredWallet)));
        assertEquals(0, server.records("purchases").length());
    }

    @Test
    public void paidPurchaseIsRecordedAndUnlocks() throws Exception {
        connectBilling();
        // A non-null pending intent makes the service answer a buy request with it, so the screen
        // starts an intent sender.
        InAppBillingService.setPaidForTest(PendingIntent.getActivity(app, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        AdFreeActivity activity = Robolectric.buildActivity(AdFreeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.radioYearArea).performClick();
        activity.findViewById(R.id.startPurchaseWallet).performClick();
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        // The screen uses request code 1001, and the result below has to carry the same code to be
        // treated as this purchase.
        assertEquals(1001, buy.requestCode);
        // Delivers the purchase data the service provides as the billing result for that request.
        activity.onActivityResult(buy.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", InAppBillingService.paidPurchaseDataForTest()));
        // Recording the purchase on the server runs off the main thread, so the test polls for the
        // local flag.
        TestBackend.idleUntil(() -> prefs.getBoolean("adfree_activated", false));

        // The year product runs 12 months from today, and the same ISO date is expected both
        // locally and on the server.
        String toDate = LocalDate.now().plusMonths(12).toString();
        JSONObject purchase = server.records("purchases").getJSONObject(0);
        assertEquals("daltaren_adfree_year", purchase.getString("productId"));
        // The payload starts with the user id and the product id joined by underscores, and more
        // text follows, which is why only the prefix is checked.
        assertTrue(purchase.getString("developerPayload").startsWith(userId + "_daltaren_adfree_year_"));
        assertEquals(toDate, prefs.getString("adfree_end_date", null));
        assertEquals(toDate, server.user(userId).getString("adfree_until"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseFinishSection).getVisibility());
    }

    @Test
    public void coreAdFreeShowsPricesAndBuysNothing() {
        // The core screen shows prices from the same product list, but its purchase button records
        // nothing and unlocks nothing.
        CoreAdFreeActivity activity = Robolectric.buildActivity(CoreAdFreeActivity.class).setup().get();
        assertEquals("$5.49", text(activity, R.id.priceMonth));
        assertEquals("Save 20%", text(activity, R.id.discountYear));

        activity.findViewById(R.id.startPurchaseWallet).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, server.records("purchases").length());
        assertFalse(prefs.getBoolean("adfree_activated", false));
    }
}
