// Stand-in for the Facebook Android SDK login parts (not served by any registry): the "Log in with
// Facebook" button. A click asks LoginManager to log in with the read permissions set here.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private final List<String> readPermissions = new ArrayList<>();
    private OnClickListener externalListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        super.setOnClickListener(this::onLoginClick);
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions.clear();
        readPermissions.addAll(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    /**
     * Always starts a login. The SDK's button offers to log out instead when a token is already
     * current, and its label then changes to a log-out text.
     */
    private void onLoginClick(View v) {
        if (externalListener != null) {
            externalListener.onClick(v);
        }
        LoginManager.getInstance().logInWithReadPermissions(findActivity(), new ArrayList<>(readPermissions));
    }

    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
