package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
    /**
     * Wires the About screen's clicks to the activity. Each findRequiredView throws if the layout
     * lacks that id, and the quoted text names the method in the error.
     */
    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        View view;
        view = Utils.findRequiredView(source, R.id.terms, "method 'terms'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.terms();
            }
        });

        view = Utils.findRequiredView(source, R.id.imprint, "method 'imprint'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.imprint();
            }
        });

        view = Utils.findRequiredView(source, R.id.licences, "method 'licences'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.licences();
            }
        });

        // The logo reacts to a long press. The boolean from adsDebug tells Android whether the
        // press was consumed.
        view = Utils.findRequiredView(source, R.id.logo, "method 'adsDebug'");
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.adsDebug();
            }
        });
    }
}
