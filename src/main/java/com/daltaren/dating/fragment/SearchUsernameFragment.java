/*
 * Provides a username search field whose text is mirrored into the host activity's intent extra
 * "result_search_username". One watcher copies the text on every change. A second, delayed watcher
 * flags input of a single character, and the Done action finishes the activity. When the view is
 * created, the field is refilled from that same extra, so the text survives the view being
 * rebuilt.
 */
package com.daltaren.dating.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.daltaren.dating.R;
import com.daltaren.dating.util.DelayedTextWatcher;

public class SearchUsernameFragment extends Fragment {

    /**
     * Set in onCreateView; clearUsername needs it to exist.
     */
    private TextView usernameField;

    public static SearchUsernameFragment newInstance() {
        return new SearchUsernameFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // read the layout file
        View v = inflater.inflate(R.layout.fragment_search_settings_username, container, false);

        usernameField = v.findViewById(R.id.username);
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                if (getActivity() != null) {
                    getActivity().getIntent().putExtra("result_search_username", e.toString());
                }
            }
        });

        usernameField.addTextChangedListener(new DelayedTextWatcher(1000L) {
            @Override
            public void onDelayedTextChanged(Editable e) {
                try {
                    // Only a length of exactly one is flagged; an empty field clears the error.
                    // For example, "a" shows the error and "ab" does not.
                    if (e.length() > 0 && e.length() < 2) {
                        usernameField.setError(getString(R.string.usernameSearchToShort));
                    } else {
                        usernameField.setError(null);
                    }
                } catch (Exception anyError) {
                    anyError.printStackTrace();
                }
            }
        });

        usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done closes the activity; the text has already been copied into the intent extra
                // by the first watcher.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getActivity().finish();
                    handled = true;
                }

                return handled;
            }
        });

        // put username from intent saved earlier
        usernameField.setText(getActivity().getIntent().getStringExtra("result_search_username"));

        return v;
    }

    /**
     * Setting "" also resets the intent extra to "" through the first watcher.
     */
    public void clearUsername() {
        usernameField.setText("");
    }
}
