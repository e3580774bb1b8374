/*
 * Connects the about screen's views to AboutActivity: the constructor finds four required views in
 * the layout, keeps each one and attaches a listener that forwards to the matching method, three
 * on tap and the logo on long press. unbind reverses this once, and a second call throws.
 */
package com.daltaren.dating;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a repeated unbind is detected.
     */
    private AboutActivity target;

    private View viewTerms;

    private View viewImprint;

    private View viewLicences;

    private View viewLogo;

    public AboutActivity_ViewBinding(final AboutActivity target, View source) {
        this.target = target;
        View view;
        // Fails if the id is absent from the layout; the description string names the handler in
        // that error.
        view = Utils.findRequiredView(source, R.id.terms, "method 'terms'");
        viewTerms = view;
        // The debouncing listener ignores further clicks that arrive in quick succession, so a
        // double tap calls terms once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.terms();
            }
        });

        view = Utils.findRequiredView(source, R.id.imprint, "method 'imprint'");
        viewImprint = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.imprint();
            }
        });

        view = Utils.findRequiredView(source, R.id.licences, "method 'licences'");
        viewLicences = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.licences();
            }
        });

        // The logo reacts to a long press. The boolean from debug tells Android whether the
        // press was consumed.
        view = Utils.findRequiredView(source, R.id.logo, "method 'debug'");
        viewLogo = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return target.debug();
            }
        });
    }

    @Override
    public void unbind() {
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Listeners are removed before the fields are cleared because each anonymous listener
        // captures target, which keeps the activity reachable from the views.
        viewTerms.setOnClickListener(null);
        viewTerms = null;
        viewImprint.setOnClickListener(null);
        viewImprint = null;
        viewLicences.setOnClickListener(null);
        viewLicences = null;
        viewLogo.setOnLongClickListener(null);
        viewLogo = null;
    }
}
