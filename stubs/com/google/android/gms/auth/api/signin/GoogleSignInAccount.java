// Stand-in for Google Play services auth sign-in (not served by any registry): a signed-in
// Google account. Real sign-in is impossible here; a test puts one into the sign-in result intent
// (see GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

public class GoogleSignInAccount implements Parcelable {

    @Nullable
    private final String email;
    @Nullable
    private final String idToken;

    /** For tests: an account with this mail and id token. */
    public GoogleSignInAccount(@Nullable String email, @Nullable String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getIdToken() {
        return idToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(idToken);
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel in) {
            return new GoogleSignInAccount(in.readString(), in.readString());
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}
