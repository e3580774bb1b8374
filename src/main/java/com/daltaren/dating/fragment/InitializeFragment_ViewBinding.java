/*
 * Binds InitializeFragment's progress bar and two status texts from the inflated layout, and
 * clears them again in unbind.
 */
package com.daltaren.dating.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class InitializeFragment_ViewBinding implements Unbinder {
	private InitializeFragment target;

	public InitializeFragment_ViewBinding(InitializeFragment target, View source) {
		this.target = target;

		target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar,"field 'progressBar'", ProgressBar.class);
				
		target.statusText = Utils.findRequiredViewAsType(source, R.id.status,"field 'statusText'", TextView.class);
				
		target.substatusText = Utils.findRequiredViewAsType(source, R.id.substatus,"field 'substatusText'", TextView.class);
	}

	@Override
	public void unbind() {
		InitializeFragment target = this.target;
		// The first unbind drops the target reference, so a second call throws instead of clearing
		// twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.progressBar = null;
		target.statusText = null;
		target.substatusText = null;
	}
}
