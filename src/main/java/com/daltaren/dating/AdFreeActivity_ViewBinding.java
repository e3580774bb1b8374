package com.daltaren.dating;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the views and click handler of AdFreeActivity's layout. Every lookup is required, so a
 * missing id or a view of another type fails at bind time rather than leaving a null field.
 */
public class AdFreeActivity_ViewBinding implements Unbinder {
  public AdFreeActivity_ViewBinding(final AdFreeActivity target, View source) {
    // The string names the field in the exception message when a view is missing or has the wrong
    // type.
    target.purchaseEndDate = Utils.findRequiredViewAsType(source, R.id.purchaseEndDate, "field 'purchaseEndDate'", TextView.class);
    target.purchaseFinishSection = Utils.findRequiredViewAsType(source, R.id.purchaseFinishSection, "field 'purchaseFinishSection'", LinearLayout.class);
    target.priceMonth = Utils.findRequiredViewAsType(source, R.id.priceMonth, "field 'priceMonth'", TextView.class);
    target.radioMonth = Utils.findRequiredViewAsType(source, R.id.radioMonth, "field 'radioMonth'", RadioButton.class);
    target.discountMonth = Utils.findRequiredViewAsType(source, R.id.discountMonth, "field 'discountMonth'", TextView.class);
    target.radioMonthArea = Utils.findRequiredViewAsType(source, R.id.radioMonthArea, "field 'radioMonthArea'", LinearLayout.class);
    target.priceYear = Utils.findRequiredViewAsType(source, R.id.priceYear, "field 'priceYear'", TextView.class);
    target.radioYear = Utils.findRequiredViewAsType(source, R.id.radioYear, "field 'radioYear'", RadioButton.class);
    target.discountYear = Utils.findRequiredViewAsType(source, R.id.discountYear, "field 'discountYear'", TextView.class);
    target.radioYearArea = Utils.findRequiredViewAsType(source, R.id.radioYearArea, "field 'radioYearArea'", LinearLayout.class);
    target.price2Years = Utils.findRequiredViewAsType(source, R.id.price2Years, "field 'price2Years'", TextView.class);
    target.radio2Years = Utils.findRequiredViewAsType(source, R.id.radio2Years, "field 'radio2Years'", RadioButton.class);
    target.discount2Years = Utils.findRequiredViewAsType(source, R.id.discount2Years, "field 'discount2Years'", TextView.class);
    target.radio2YearArea = Utils.findRequiredViewAsType(source, R.id.radio2YearArea, "field 'radio2YearArea'", LinearLayout.class);
    target.purchaseSection = Utils.findRequiredViewAsType(source, R.id.purchaseSection, "field 'purchaseSection'", LinearLayout.class);
    // The debouncing listener drops repeated taps in quick succession, so one tap starts one
    // purchase flow.
    Utils.findRequiredView(source, R.id.startPurchaseWallet, "method 'startPurchaseWallet'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.startPurchaseWallet();
      }
    });
  }
}
