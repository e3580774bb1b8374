package com.daltaren.dating;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens shown to a logged-in user (support AppCompat with the app's action bar).
 */
public class FingerprintLockActivity extends AppCompatActivity {
}
