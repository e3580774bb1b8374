/*
 * Shows the ad-free subscription plans, lets the user pick one and buy it through the in-app
 * billing service, then registers the purchase with the app's server. onCreate reads plan prices
 * and discounts from a JSON list cached in the default shared preferences. It wires three radio
 * buttons so that choosing one stores that plan in the product field, and it binds the billing
 * service. startPurchaseWallet launches the buy flow for the chosen plan, and onActivityResult
 * forwards the returned purchase data to submitPurchase. The server reply sets the
 * adfree_activated and adfree_end_date preferences, which updateAdFreeSection reads to switch
 * between the purchase view and the finished view.
 */
package com.daltaren.dating;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.daltaren.dating.model.PriceInfo;
import com.daltaren.dating.util.ApiRequest;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.DateFormatter;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFreeActivity extends FingerprintLockActivity {
	private final static String TAG = AdFreeActivity.class.getSimpleName();

	// countries where prices are shown in EUR
	static String[] country_eu = {"BE","DE","FI","FR","GR","IE","IT","LV","LT","LU","MT", "NL", "AT","PL","PT","SK","SI","ES","CY", "AD","MC","SM","ME"};

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null,
	 * startPurchaseWallet shows a dialog instead of buying.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The plan currently chosen by the radio buttons; its price text holds the store id, which
	 * startPurchaseWallet uses as the SKU.
	 */
	private PriceInfo product;

	private SharedPreferences preferences;

	private RadioButton radioMonth;
	private RadioButton radioYear;
	private RadioButton radio2Years;

	/**
	 * Scans the cached products array for the entry whose store_id equals productId and copies its
	 * fields into a new PriceInfo. A euro-region locale gets the German name and the EUR price;
	 * any other locale gets the English name and the USD price. If nothing is cached, no entry
	 * matches or the JSON is malformed, the returned PriceInfo keeps its constructor defaults, so
	 * the result is never null.
	 */
	public PriceInfo loadProduct(String productId) {
		String productsJSON = preferences.getString("products", null);
		PriceInfo product = new PriceInfo();

		if(productsJSON != null) {
			try {
				JSONArray jArray = new JSONArray(productsJSON);
				// The loop does not stop at a match, so if two entries share a store_id the later
				// one's values win.
				for(int i=0,l=jArray.length();i<l;i++) {
					JSONObject jsonObject = jArray.getJSONObject(i);
					if(jsonObject.getString("store_id").equals(productId)) {
						product.setPriceText(jsonObject.getString("store_id"));
						// The discount arrives as a string and is parsed with Integer.valueOf;
						// onCreate shows it through adFreePurchaseDiscount only when it is above
						// zero.
						product.setCount(Integer.valueOf(jsonObject.getString("discount")));

                        if(isEuroRegion()) {
                            product.setMessage(jsonObject.getString("name_de"));
                            product.setAmount(Double.parseDouble(jsonObject.getString("price_eur")));
                            product.setCurrency(Currency.getInstance("EUR"));
                        } else {
                            product.setMessage(jsonObject.getString("name_en"));
                            product.setAmount(Double.parseDouble(jsonObject.getString("price_usd")));
                            product.setCurrency(Currency.getInstance("USD"));
                        }
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return product;
	}

	/**
	 * Sends the purchase fields to the server's addInAppPurchase call and shows the please-wait
	 * text meanwhile; the Runnable runs when the request completes. Only a reply with success,
	 * added set to true and an activeProduct object marks ad-free as active and stores its
	 * to_date. It then refreshes the view and shows the end date in a dialog.
	 */
	public void submitPurchase(HashMap<String, String> params) {
		final ApiRequest apiRequest = new ApiRequest();
		apiRequest.execute(this, "addInAppPurchase", params, true, null, getString(R.string.pleaseWait), new Runnable() {
			@Override
			public void run() {
				if (apiRequest.getBoolean("success")) {
					JSONObject jUser = apiRequest.getJsonObject("response");

					if (jUser.optBoolean("added")) {
						JSONObject jActiveProduct = jUser.optJSONObject("activeProduct");

						if(jActiveProduct != null) {
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("adfree_activated", true);
							editor.putString("adfree_end_date", jActiveProduct.optString("to_date"));
							// The preferences are written before updateAdFreeSection because that
							// method reads them back to decide which section to show.
							editor.apply();

							updateAdFreeSection();

							try {
								// to_date is parsed as an ISO date and reformatted as
								// day-month-year for the message; a parse failure only skips the
								// dialog, and the stored state stays.
								Date parsedDate = DateFormatter.isoDate.parse(jActiveProduct.optString("to_date"));
								String dateFormated = DateFormatter.dayMonthYear.format(parsedDate);

								AppUtils.showMessageDialog(AdFreeActivity.this, getString(R.string.adFreePurchaseSuccess, dateFormated));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} else {
                        // Reached when the server reports success but added is false.
                        AppUtils.showMessageDialog(AdFreeActivity.this, getString(R.string.adFreePurchaseError));
                    }
				}
			}
		});
	}

	/**
	 * For example, a de_DE locale gives DE and so EUR, while de_CH gives CH and so USD.
	 */
	public boolean isEuroRegion() {
		return Arrays.asList(country_eu).contains(Locale.getDefault().getCountry());
	}

	/**
	 * Chooses between the plan picker and the finished section from the adfree_activated flag, and
	 * on the finished path formats adfree_end_date for display. It looks the views up on every
	 * call, so it must run after setContentView.
	 */
	public void updateAdFreeSection() {
		LinearLayout purchaseSection = (LinearLayout) findViewById(R.id.purchaseSection);
		LinearLayout purchaseFinishSection = (LinearLayout) findViewById(R.id.purchaseFinishSection);
		TextView purchaseEndDate = (TextView) findViewById(R.id.purchaseEndDate);

		boolean showPurchaseOption = !preferences.getBoolean("adfree_activated", false);
		purchaseSection.setVisibility(showPurchaseOption ? View.VISIBLE : View.GONE);
		purchaseFinishSection.setVisibility(showPurchaseOption ? View.GONE : View.VISIBLE);

		if(!showPurchaseOption) {
			// The fallback is used only when the flag is set without a stored end date; an end
			// date that cannot be parsed leaves the end-date text unchanged.
			String endDate = preferences.getString("adfree_end_date", "2013-01-01");
			try {
				Date parsedDate = DateFormatter.isoDate.parse(endDate);
				purchaseEndDate.setText(DateFormatter.dayMonthYear.format(parsedDate));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	public void setProduct(String productId) {
		Log.d(TAG, "set product " + productId);

		product = loadProduct(productId);
	}

	/**
	 * Asks the billing service for every in-app item the account owns and consumes each one by its
	 * token. Any failure, such as a remote error or bad purchase JSON, is caught and only printed.
	 */
	public void restorePurchases() {
		try {
			Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");

			// A non-zero code is only logged; the list is still read, and a null list skips the
			// loop.
			if(responseCode != 0)
				Log.e(TAG, "responseCode not null");

			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

			if(ownedSkus != null) {
				for (String purchaseStr : ownedSkus) {
					JSONObject purchase = new JSONObject(purchaseStr);

					// Reads token first and falls back to purchaseToken, so either field name in
					// the purchase JSON works.
					String purchaseToken = purchase.optString("token", purchase.optString("purchaseToken"));
					mService.consumePurchase(3, getPackageName(), purchaseToken);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 is the request code that startPurchaseWallet passes to startIntentSenderForResult,
		// so only results from the buy flow are handled here.
		if(requestCode == 1001) {
			if (data != null) {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

				if (resultCode == RESULT_OK) {
					try {
						// Every field below is read with getString, so purchase JSON that lacks
						// any of them throws and nothing is submitted.
						JSONObject jsonObj = new JSONObject(purchaseData);

						HashMap<String, String> params = new HashMap<>();
						params.put("paymentProvider", "wallet");
						params.put("orderId", jsonObj.getString("orderId"));
						params.put("productId", jsonObj.getString("productId"));
						params.put("purchaseTime", jsonObj.getString("purchaseTime"));
						params.put("purchaseState", jsonObj.getString("purchaseState"));
						params.put("developerPayload", jsonObj.getString("developerPayload"));
						params.put("purchaseToken", jsonObj.getString("purchaseToken"));
						// The order hash is the SHA-1 of the order id, computed by AppUtils.
						params.put("orderHash", AppUtils.sha1Hash(jsonObj.getString("orderId")));

						submitPurchase(params);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}
	}

    /**
     * Builds the screen from the cached product list: prices, discounts, and a selection that
     * starts on the month plan. It also binds to the billing service, and the connection callback
     * runs restorePurchases as soon as the service connects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_billing);

        if(!AppUtils.isLoggedIn(this))
            finish();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		radioMonth = (RadioButton) findViewById(R.id.radioMonth);
		radioYear = (RadioButton) findViewById(R.id.radioYear);
		radio2Years = (RadioButton) findViewById(R.id.radio2Years);

		LinearLayout radioMonthArea = (LinearLayout) findViewById(R.id.radioMonthArea);
		LinearLayout radioYearArea = (LinearLayout) findViewById(R.id.radioYearArea);
		LinearLayout radio2YearArea = (LinearLayout) findViewById(R.id.radio2YearArea);

        // Number formatting follows the device locale, but the currency comes from the month plan,
        // so all three prices show EUR or USD as isEuroRegion decides.
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.getDefault());
        nf.setCurrency(loadProduct("daltaren_adfree_month").getCurrency());

		TextView priceMonth = (TextView) findViewById(R.id.priceMonth);
		TextView priceYear = (TextView) findViewById(R.id.priceYear);
		TextView price2Years = (TextView) findViewById(R.id.price2Years);

		TextView discountMonth = (TextView) findViewById(R.id.discountMonth);
		TextView discountYear = (TextView) findViewById(R.id.discountYear);
		TextView discount2Years = (TextView) findViewById(R.id.discount2Years);

		priceMonth.setText(nf.format(loadProduct("daltaren_adfree_month").getAmount()));
		priceYear.setText(nf.format(loadProduct("daltaren_adfree_year").getAmount()));
		price2Years.setText(nf.format(loadProduct("daltaren_adfree_2years").getAmount()));

		// A plan with a discount of zero or less hides its label with INVISIBLE rather than GONE,
		// so the label keeps its space in the layout.
		if(loadProduct("daltaren_adfree_month").getCount() > 0) {
			discountMonth.setText(getString(R.string.adFreePurchaseDiscount, loadProduct("daltaren_adfree_month").getCount()));
		} else {
			discountMonth.setVisibility(View.INVISIBLE);
		}

		if(loadProduct("daltaren_adfree_year").getCount() > 0) {
			discountYear.setText(getString(R.string.adFreePurchaseDiscount, loadProduct("daltaren_adfree_year").getCount()));
		} else {
			discountYear.setVisibility(View.INVISIBLE);
		}

		if(loadProduct("daltaren_adfree_2years").getCount() > 0) {
			discount2Years.setText(getString(R.string.adFreePurchaseDiscount, loadProduct("daltaren_adfree_2years").getCount()));
		} else {
			discount2Years.setVisibility(View.INVISIBLE);
		}

		// The month plan starts as the selected product, using the tag on its radio button as the
		// store id.
		setProduct(radioMonth.getTag().toString());

		// Tapping anywhere in a plan row checks its radio button, which fires the checked-change
		// listener set below.
		radioMonthArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				radioMonth.setChecked(true);
			}
		});

		radioYearArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				radioYear.setChecked(true);
			}
		});

		radio2YearArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				radio2Years.setChecked(true);
			}
		});

		// The radio buttons are not grouped, so each listener unchecks the other two by hand;
		// unchecking fires those listeners with isChecked false, and they ignore it.
		radioMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					setProduct(radioMonth.getTag().toString());
					radioYear.setChecked(false);
					radio2Years.setChecked(false);
				}
			}
		});

		radioYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					setProduct(radioYear.getTag().toString());
					radioMonth.setChecked(false);
					radio2Years.setChecked(false);
				}
			}
		});

		radio2Years.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					setProduct(radio2Years.getTag().toString());
					radioMonth.setChecked(false);
					radioYear.setChecked(false);
				}
			}
		});

		try {
			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
					Log.d(TAG, "IInAppBillingService Disconnected");
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					mService = IInAppBillingService.Stub.asInterface(service);
					Log.d(TAG, "IInAppBillingService Connected");

					restorePurchases();
				}
			};

			// The intent is pinned to the store package, so only that package's billing service is
			// bound; bindService returns at once and the connection arrives later through
			// mServiceConn.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			// A binding failure is reported to the server with its stack trace; the screen stays
			// open and mService stays null.
			AppUtils.reportError(this, "bindService:InAppBillingService", Arrays.toString(e.getStackTrace()));

			e.printStackTrace();
		}
	}

    @Override
    public void onDestroy() {
		super.onDestroy();

		// Unbinds only when a connection object was created in onCreate; exceptions from
		// unbindService are printed and ignored.
		if(mServiceConn != null) {
			try {
				unbindService(mServiceConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Refreshing before super.onResume keeps the view in step with any preference changes made
     * while the screen was away.
     */
    @Override
    protected void onResume() {
		updateAdFreeSection();
        super.onResume();
    }

	/**
	 * Called from the layout with the pressed view. Builds a developer payload of user id, store
	 * id and current time in milliseconds joined by underscores; a missing user_id gives 0 as the
	 * first part. Asks the service for a buy intent for the selected product and launches it with
	 * request code 1001, and the result comes back to onActivityResult.
	 */
	public void startPurchaseWallet(View v) {
		Bundle mResult;
		PendingIntent purchaseIntent;
		try {
			if(mService != null) {
				String randomPart = String.valueOf(System.currentTimeMillis());
				String developerPayload = preferences.getInt("user_id", 0)+ "_" + product.getPriceText() + "_" + randomPart;

				mResult = mService.getBuyIntent(3, getPackageName(), product.getPriceText(), "inapp", developerPayload);

				purchaseIntent = mResult.getParcelable("BUY_INTENT");

				// When the result has no BUY_INTENT the screen stays as it is, with no message.
				if (purchaseIntent != null) {
					startIntentSenderForResult(purchaseIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
			} else {
				AppUtils.showMessageDialog(this, getString(R.string.googleAccountRequiredWallet));
				Log.d(TAG, "mService is null");
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
}
