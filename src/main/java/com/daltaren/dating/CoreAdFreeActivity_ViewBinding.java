/*
 * Fills CoreAdFreeActivity's package-visible view fields from the layout: the constructor looks up
 * each required view by id, casts it to the expected widget class and assigns it directly, then
 * makes the startPurchaseWallet button call the activity method of the same name. The fields must
 * be assigned before the activity reads them, and ButterKnife.bind in onCreate does this before
 * planViews is built.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CoreAdFreeActivity_ViewBinding implements Unbinder {
    public CoreAdFreeActivity_ViewBinding(final CoreAdFreeActivity target, View source) {
        View view;
        // Fails when the id is missing or the view is not of the given class; the quoted field
        // name appears in that error.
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
        // The button itself is not stored; its debounced click listener calls startPurchaseWallet,
        // which buys the plan chosen with the radio buttons.
        view = Utils.findRequiredView(source, R.id.startPurchaseWallet, "method 'startPurchaseWallet'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startPurchaseWallet();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
