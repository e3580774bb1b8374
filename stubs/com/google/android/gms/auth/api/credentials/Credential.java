// Stand-in for Google Play services auth credentials (not served by any registry): a saved
// sign-in (id and password) as the Credentials API stores it.
package com.google.android.gms.auth.api.credentials;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Credential implements Parcelable {

    private final String id;
    @Nullable
    private final String password;
    @Nullable
    private final Uri profilePictureUri;

    /**
     * Unlike the Play services class, which rejects a null or blank id and an empty password, this
     * constructor stores any values unchecked.
     */
    private Credential(String id, @Nullable String password, @Nullable Uri profilePictureUri) {
        this.id = id;
        this.password = password;
        this.profilePictureUri = profilePictureUri;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    /** Null for id/password credentials, the only kind the stand-in stores. */
    @Nullable
    public String getAccountType() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(password);
        dest.writeParcelable(profilePictureUri, flags);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            String id = in.readString();
            String password = in.readString();
            Uri uri = in.readParcelable(Uri.class.getClassLoader());
            return new Credential(id, password, uri);
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static class Builder {
        private final String id;
        private String password;
        private Uri profilePictureUri;

        public Builder(@NonNull String id) {
            this.id = id;
        }

        @NonNull
        public Builder setPassword(@Nullable String password) {
            this.password = password;
            return this;
        }

        @NonNull
        public Builder setProfilePictureUri(@Nullable Uri profilePictureUri) {
            this.profilePictureUri = profilePictureUri;
            return this;
        }

        @NonNull
        public Credential build() {
            return new Credential(id, password, profilePictureUri);
        }
    }
}
