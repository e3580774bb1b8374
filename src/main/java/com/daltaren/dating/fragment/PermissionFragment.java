/*
 * Shows a screen that asks for the notification permission and picks which buttons to offer from
 * the current permission state. Views start hidden in onCreateView, and onResume reveals either
 * the accept button or the settings and cancel pair through PermissionUtils callbacks. Accepting
 * launches the system permission request, cancelling stores a preference flag, and settings opens
 * the app's notification settings. The grant callback, cancel and the permission result all hand
 * control back through MainActivity.continueAfterPermission when the host is a MainActivity.
 */
package com.daltaren.dating.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import android.support.v4.content.ContextCompat;

import com.daltaren.dating.util.PermissionUtils;
import com.daltaren.dating.util.Preferences;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import launcher.ResultLauncher;

import com.daltaren.dating.MainActivity;
import com.daltaren.dating.R;

import base.BaseFragment;

public class PermissionFragment extends BaseFragment {

    @BindView(R.id.settings)
    public Button btnSettings;
    @BindView(R.id.cancel)
    public Button btnCancel;
    @BindView(R.id.accept)
    public Button btnAccept;

    public static boolean isNotificationGranted(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only on Android 13 (API 33) or later, when the permission is not yet held and cancel
     * has never stored its flag; once cancel runs, this stays false for the saved preferences.
     */
    public static boolean canRequestNotificationPermission(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !isNotificationGranted(activity)
                && !Preferences.getPreferences(activity).getBoolean("permission_notification_permanent_disabled", false);
    }

    /**
     * Registered as a field initializer, so the launcher exists from construction and its results
     * always go to onPermissionResult.
     */
    private final ResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new contracts.RequestPermission(), this::onPermissionResult);

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permission, container, false);
        ButterKnife.bind(this, root);
        // All three buttons start hidden so none shows before onResume learns the permission
        // state.
        btnSettings.setVisibility(View.GONE);
        btnCancel.setVisibility(View.GONE);
        btnAccept.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onResume() {
        // Show the buttons that match the current permission state.
        PermissionUtils.checkPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS, new PermissionUtils.PermissionCallback() {
            @Override
            public void onRationaleNeeded() {
                btnSettings.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnAccept.setVisibility(View.GONE);
            }

            @Override
            public void onPermissionDisabled() {
                btnSettings.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnAccept.setVisibility(View.GONE);
            }

            @Override
            public void onFirstLaunch() {
                btnSettings.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnAccept.setVisibility(View.VISIBLE);
            }

            @Override
            public void onGranted() {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).continueAfterPermission();
                }
            }
        });
        // The callback is set up before the superclass onResume runs.
        super.onResume();
    }

    @OnClick(R.id.cancel)
    public void cancel() {
        // Saving this flag makes canRequestNotificationPermission return false from now on, so the
        // screen is skipped later.
        Preferences.getPreferences(getContext()).edit().putBoolean("permission_notification_permanent_disabled",
                true).apply();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).continueAfterPermission();
        }
    }

    @OnClick(R.id.settings)
    public void openSystemSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // NEW_TASK lets the settings screen start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package name goes in both under plain keys and under Settings.EXTRA_APP_PACKAGE,
        // alongside the app uid.
        intent.putExtra("app_package", getContext().getPackageName());
        intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        startActivity(intent);
    }

    @OnClick(R.id.accept)
    public void requestNotificationPermission() {
        requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * The granted value is ignored; the flow continues the same way whether the user allowed or
     * denied.
     */
    private void onPermissionResult(Boolean granted) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).continueAfterPermission();
        }
    }
}
