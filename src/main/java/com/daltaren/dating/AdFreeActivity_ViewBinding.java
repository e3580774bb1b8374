package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the click handler of AdFreeActivity's layout. AdFreeActivity finds its views itself and
 * declares no bound fields, so only the purchase button is bound here. The lookup is required, so
 * a missing id fails at bind time.
 */
public class AdFreeActivity_ViewBinding implements Unbinder {
  public AdFreeActivity_ViewBinding(final AdFreeActivity target, View source) {
    // The debouncing listener drops repeated taps in quick succession, so one tap starts one
    // purchase flow.
    Utils.findRequiredView(source, R.id.startPurchaseWallet, "method 'startPurchaseWallet'").setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.startPurchaseWallet(view);
      }
    });
  }

  @Override
  public void unbind() {
  }
}
