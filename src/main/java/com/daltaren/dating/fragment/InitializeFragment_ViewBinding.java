package com.daltaren.dating.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.daltaren.dating.R;

public class InitializeFragment_ViewBinding implements Unbinder {
	public InitializeFragment_ViewBinding(InitializeFragment target, View source) {
		
		target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar,"field 'progressBar'", ProgressBar.class);
				
		target.statusView = Utils.findRequiredViewAsType(source, R.id.status,"field 'statusView'", TextView.class);
				
		target.substatusView = Utils.findRequiredViewAsType(source, R.id.substatus,"field 'substatusView'", TextView.class);
				
		// Bound as a plain View since only its visibility changes.
		target.maintenance_view = Utils.findRequiredView(source, R.id.maintenance,"field 'maintenance_view'");
				
		target.maintenance_title = Utils.findRequiredViewAsType(source, R.id.maintenance_title,"field 'maintenance_title'", TextView.class);
				
		target.maintenance_subtitle = Utils.findRequiredViewAsType(source, R.id.maintenance_subtitle,"field 'maintenance_subtitle'", TextView.class);
				
		// The debouncing listener drops clicks that come before the next frame, so a quick double
		// tap triggers one retry.
		Utils.findRequiredView(source, R.id.maintenance_tryagain,"method 'tryAgain'").setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View view) {
				target.tryAgain();
			}
		});
	}
}
