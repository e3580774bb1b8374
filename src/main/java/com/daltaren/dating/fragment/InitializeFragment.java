package com.daltaren.dating.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltaren.dating.R;

/**
 * shows the initialization progress screen
 */
public class InitializeFragment extends Fragment {

    public static final String TAG = InitializeFragment.class.getSimpleName();

    // progress screen
    ProgressBar progressBar;
    TextView statusText, substatusText;
    private String status = "";
    private String substatus = "";
    private int currentProgress;
    private boolean done = false;

    public InitializeFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the bar, not currentProgress, so it returns 0 until onCreateView has run, even after
     * setProgress.
     */
    public int getProgress() {
        if (progressBar != null) {
            return progressBar.getProgress();
        } else {
            return 0;
        }
    }

    public void setProgress(int progress, String status, String substatus) {
        Log.d(TAG, "set progress " + progress);

        // Values are stored even without a view, so onCreateView can apply them later.
        currentProgress = progress;
        this.status = status;
        this.substatus = substatus;

        // if bar exists
        if (progressBar != null && statusText != null) {
            progressBar.setProgress(progress);
            // A null status or substatus leaves the shown text unchanged.
            if (status != null) {
                statusText.setText(status);
            }
            if (substatus != null) {
                substatusText.setText(substatus);
            }
            // mark as done
            if (progress == 100) {
                // done is set only for exactly 100, and only when the views exist.
                done = true;
            }
            Log.d(TAG, "InitializeFragment->setProgress() progress: " + progress + "; status: " + status);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_initialize, container, false);

        // progress bar
        progressBar = rootView.findViewById(R.id.progressBar);
        statusText = rootView.findViewById(R.id.status);
        substatusText = rootView.findViewById(R.id.substatus);

        // restore state set before the view existed
        progressBar.setProgress(currentProgress);
        statusText.setText(status);
        substatusText.setText(substatus);

        return rootView;
    }
}
