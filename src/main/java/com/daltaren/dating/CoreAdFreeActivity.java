/*
 * Shows the ad-free purchase screen: three selectable plans whose prices and discounts come from a
 * product list cached as JSON in preferences, or, once ad-free is active, the stored end date in
 * place of the purchase section. onCreate binds the views, reads the products, fills the price
 * views and links three radio buttons so that one stays checked and selectedPlanId follows it. A
 * purchase result arriving in onActivityResult is flattened into string fields and sent by
 * submitPurchase. On success, submitPurchase stores the activation flag and end date and refreshes
 * the screen through updatePurchaseState, which onResume also calls.
 */
package com.daltaren.dating;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.daltaren.dating.model.Product;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoreAdFreeActivity extends BaseActivity {

    /**
     * Pairs a plan id with the two views that show its price and discount, so updatePriceViews can
     * fill every plan in one loop.
     */
    private static class PlanView {
        public String planId;
        public TextView priceView;
        public TextView discountView;

        public PlanView(String planId, TextView priceView, TextView discountView) {
            this.planId = planId;
            this.priceView = priceView;
            this.discountView = discountView;
        }
    }

    public static final String TAG = CoreAdFreeActivity.class.getSimpleName();
    TextView purchaseEndDate;

    LinearLayout purchaseFinishSection;

    TextView priceMonth;

    RadioButton radioMonth;

    TextView discountMonth;

    LinearLayout radioMonthArea;

    TextView priceYear;

    RadioButton radioYear;

    TextView discountYear;

    LinearLayout radioYearArea;

    TextView price2Years;

    RadioButton radio2Years;

    TextView discount2Years;

    LinearLayout radio2YearArea;

    LinearLayout purchaseSection;

    public List<Product> products = new ArrayList<>();

    public List<PlanView> planViews = new ArrayList<>();

    /**
     * Plan id of the checked radio button; it starts at "1", the monthly row, before any tap, and
     * startPurchaseWallet buys the product matching it.
     */
    private String selectedPlanId = "1";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request code 1001 and an intent is handled, and only resultCode -1
        // (Activity.RESULT_OK) goes on to submit; other results are ignored.
        if (requestCode == 1001 && data != null) {
            String purchaseDataJson = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (resultCode == -1) {
                try {
                    // Each key is read with getString, so a purchase record missing any one of
                    // them throws JSONException and nothing is submitted; the order id is also
                    // passed through AppUtils.sha1Hash and sent as orderHash.
                    JSONObject purchaseData = new JSONObject(purchaseDataJson);
                    HashMap<String, String> data1 = new HashMap<>();
                    data1.put("paymentProvider", "wallet");
                    data1.put("orderId", purchaseData.getString("orderId"));
                    data1.put("productId", purchaseData.getString("productId"));
                    data1.put("purchaseTime", purchaseData.getString("purchaseTime"));
                    data1.put("purchaseState", purchaseData.getString("purchaseState"));
                    data1.put("developerPayload", purchaseData.getString("developerPayload"));
                    data1.put("purchaseToken", purchaseData.getString("purchaseToken"));
                    data1.put("orderHash", AppUtils.sha1Hash(purchaseData.getString("orderId")));
                    submitPurchase(data1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_billing);
        // Binding must follow setContentView because the views come from the layout just set, and
        // must come before planViews is built, which reads the bound fields.
        ButterKnife.bind(this);
        // Plan ids "1", "2" and "3" must match the id values in the cached product JSON; otherwise
        // findProduct falls back to a new Product.
        this.planViews = Arrays.asList(new PlanView("1", this.priceMonth, this.discountMonth), new PlanView("2", this.priceYear, this.discountYear), new PlanView("3", this.price2Years, this.discount2Years));
        // Products are read once per onCreate and before the price views are filled, which depend
        // on them.
        loadProducts();
        updatePriceViews();
        // Tapping anywhere in a plan row checks its radio button, which in turn fires that
        // button's listener below.
        this.radioMonthArea.setOnClickListener(view -> CoreAdFreeActivity.this.radioMonth.setChecked(true));
        this.radioYearArea.setOnClickListener(view -> CoreAdFreeActivity.this.radioYear.setChecked(true));
        this.radio2YearArea.setOnClickListener(view -> CoreAdFreeActivity.this.radio2Years.setChecked(true));
        // Each listener records its plan id and unchecks the other two itself; the callbacks this
        // causes arrive with isChecked false and do nothing, so they do not recurse.
        this.radioMonth.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedPlanId = "1";
                radioYear.setChecked(false);
                radio2Years.setChecked(false);
            }
        });
        this.radioYear.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedPlanId = "2";
                radioMonth.setChecked(false);
                radio2Years.setChecked(false);
            }
        });
        this.radio2Years.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                selectedPlanId = "3";
                radioMonth.setChecked(false);
                radioYear.setChecked(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the visible section always follows the stored ad-free flag.
        updatePurchaseState();
        super.onResume();
    }

    public boolean isEuroCountry() {
        // Matches the country of AppUtils.getLocale against AdFreeActivity.country_eu;
        // loadProducts uses the answer to choose euro or dollar prices and the name_de or name_en
        // name.
        return Arrays.asList(AdFreeActivity.country_eu).contains(AppUtils.getLocale(this).getCountry());
    }

    private void loadProducts() {
        // Cleared first so that a repeated call does not append duplicates.
        this.products.clear();
        String _json = this.prefs.getString("products", null);
        // With no cached products the list stays empty, and every plan later resolves to the
        // fallback from findProduct.
        if (_json != null) {
            try {
                // Numeric fields are stored as text and parsed here; a JSONException ends the loop
                // but keeps the products already added.
                JSONArray array = new JSONArray(_json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Product p = new Product();
                    p.setId(obj.getString("id"));
                    p.setStoreId(obj.getString("store_id"));
                    p.setDiscount(Integer.parseInt(obj.getString("discount")));
                    // Checked again for each product; in a listed euro country, for example,
                    // price_eur "9.99" becomes 9.99 with currency EUR.
                    if (isEuroCountry()) {
                        p.setName(obj.getString("name_de"));
                        p.setPrice(Double.parseDouble(obj.getString("price_eur")));
                        p.setCurrency(Currency.getInstance("EUR"));
                    } else {
                        p.setName(obj.getString("name_en"));
                        p.setPrice(Double.parseDouble(obj.getString("price_usd")));
                        p.setCurrency(Currency.getInstance("USD"));
                    }
                    this.products.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void updatePurchaseState() {
        LinearLayout purchaseSection = (LinearLayout) findViewById(R.id.purchaseSection);
        LinearLayout purchaseFinishSection = (LinearLayout) findViewById(R.id.purchaseFinishSection);
        TextView purchaseEndDate = (TextView) findViewById(R.id.purchaseEndDate);
        boolean adFreeActivate = this.prefs.getBoolean("adfree_activated", false);
        // The two sections are exclusive: with the flag false the purchase section shows and the
        // finish section is gone, and the reverse holds once ad-free is active.
        purchaseSection.setVisibility(!adFreeActivate ? View.VISIBLE : View.GONE);
        purchaseFinishSection.setVisibility(!adFreeActivate ? View.GONE : View.VISIBLE);
        if (adFreeActivate) {
            // The fixed fallback covers a set flag with no stored end date; text that does not
            // parse as an ISO date leaves the end-date view unchanged.
            String endDateText = this.prefs.getString("adfree_end_date", "2013-01-01");
            try {
                purchaseEndDate.setText(DateFormatter.dayMonthYear.format(DateFormatter.isoDate.parse(endDateText)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Uses the device locale with the product's currency, e.g. 9.99 EUR under a US English locale
     * shows "€9.99". A discount of 0 or less makes the view INVISIBLE, keeping its space.
     */
    public void updatePriceViews() {
        for (PlanView planView : this.planViews) {
            Product p = findProduct(planView.planId);
            // A new formatter is made for each plan because setCurrency changes the formatter for
            // that product alone.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(p.getCurrency());
            planView.priceView.setText(format.format(p.getPrice()));
            if (p.getDiscount() > 0) {
                planView.discountView.setText(getString(R.string.adFreePurchaseDiscount, String.valueOf(p.getDiscount())));
            } else {
                // A view hidden here is never made visible again by this method.
                planView.discountView.setVisibility(View.INVISIBLE);
            }
        }
    }

    void startPurchaseWallet() {
        Product p = findProduct(this.selectedPlanId);
        // The purchase id joins user_id (0 when unset), the product name and the current time in
        // milliseconds, for example 42_Monthly_1234567890123.
        launchPurchase(p, this.prefs.getInt("user_id", 0) + "_" + p.getName() + "_" + System.currentTimeMillis());
    }

    public void launchPurchase(Product p, String purchaseID) {
    }

    /**
     * A linear search by id; when nothing matches, it returns a Product from the no-argument
     * constructor instead of null.
     */
    public Product findProduct(String planId) {
        for (Product p : this.products) {
            if (p.getId().equals(planId)) {
                return p;
            }
        }
        return new Product();
    }

    public void submitPurchase(HashMap<String, String> data1) {
        // Sends the purchase fields as the addInAppPurchase request with a please-wait message and
        // branches on the JSON reply.
        new ApiClient(this).sendRequest("addInAppPurchase", data1, true, getString(R.string.pleaseWait), new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Success needs added to be true; if added is true but activeProduct is absent,
                // nothing is stored and no toast is shown.
                if (response.optBoolean("added")) {
                    JSONObject product = response.optJSONObject("activeProduct");
                    if (product != null) {
                        SharedPreferences.Editor editor = CoreAdFreeActivity.this.prefs.edit();
                        editor.putBoolean("adfree_activated", true);
                        editor.putString("adfree_end_date", product.optString("to_date"));
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so updatePurchaseState on the next line already sees the new
                        // flag.
                        editor.apply();
                        CoreAdFreeActivity.this.updatePurchaseState();
                        try {
                            String parsedEndDate = DateFormatter.dayMonthYear.format(DateFormatter.isoDate.parse(product.optString("to_date")));
                            AppUtils.showToast(CoreAdFreeActivity.this, CoreAdFreeActivity.this.getString(R.string.adFreePurchaseSuccess, parsedEndDate));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.showToast(CoreAdFreeActivity.this, CoreAdFreeActivity.this.getString(R.string.adFreePurchaseError));
                }
            }

            @Override
            public void onFailure(Object response, Exception e, String rawResponse) {
                // Any failure that ApiClient reports shows the same error text as a reply without
                // added.
                AppUtils.showToastWithDuration(CoreAdFreeActivity.this, CoreAdFreeActivity.this.getString(R.string.adFreePurchaseError), 0);
            }
        });
    }
}
