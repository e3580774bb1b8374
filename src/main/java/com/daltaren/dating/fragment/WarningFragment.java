/*
 * Shows a warning text with a retry button whose clicks are forwarded to an optional
 * OnRetryListener.
 */
package com.daltaren.dating.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.daltaren.dating.R;

public class WarningFragment extends Fragment {

    public static final String TAG = WarningFragment.class.getSimpleName();



    /**
     * Callback for the retry button; subclasses implement onRetry.
     */
    public abstract static class OnRetryListener {

        public abstract void onRetry();
    }

    /**
     * Stays empty when the fragment has no arguments bundle; with a bundle that lacks "message" it
     * becomes "Warning".
     */
    private String message = "";

    private OnRetryListener listener;

    /**
     * Has to be called before the view is created: the click handler is only attached in
     * onCreateView, and only if a listener is set by then.
     */
    public void setOnRetryListener(OnRetryListener listener) {
        this.listener = listener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getArguments() != null)
            message = getArguments().getString("message", "Warning");

        View rootView = inflater.inflate(R.layout.fragment_warning, container, false);

        TextView messageView = rootView.findViewById(R.id.textWarning);
        Button buttonTryAgain = rootView.findViewById(R.id.buttonTryAgain);

        messageView.setText(message);
        if (listener != null)
            buttonTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onRetry();
                }
            });

        return rootView;
    }


}
