/*
 * Wires GhostModeActivity to its layout when ButterKnife.bind runs: it stores the required switch
 * in ghostModeSwitch and sends each checked change to the activity's ghostModeSwitch method,
 * whether the change comes from a touch or from setChecked.
 */
package com.daltaren.dating;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class GhostModeActivity_ViewBinding implements Unbinder {
	public GhostModeActivity_ViewBinding(final GhostModeActivity target, final View source) {
		View view;
		target.ghostModeSwitch = Utils.castView(view = Utils.findRequiredView(source,
				R.id.ghostModeSwitch, "field 'ghostModeSwitch' and method 'ghostModeSwitch'"),
				R.id.ghostModeSwitch, "field 'ghostModeSwitch'", Switch.class);
		((CompoundButton) view)
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							final CompoundButton button,
							final boolean isChecked) {
						// The button is cast back to Switch so the handler can read isPressed and
						// set the switch's label.
						target.ghostModeSwitch(
								Utils.castParam(button, "onCheckedChanged",
										0, "ghostModeSwitch", 0,
										Switch.class),
								isChecked);
					}
				});
	}

	@Override
	public void unbind() {
	}
}
