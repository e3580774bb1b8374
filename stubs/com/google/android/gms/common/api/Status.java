// Stand-in for Google Play services common api (not served by any registry): a status code with
// an optional message and resolution (a PendingIntent started for a result).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

/**
 * Holds a status code with an optional message and an optional PendingIntent resolution, and
 * parcels them as a plain int, string and parcelable in that order, unlike the library's Status,
 * which writes a tagged safe-parcel layout.
 */
public final class Status implements Result, Parcelable {

    private final int statusCode;
    @Nullable
    private final String statusMessage;
    @Nullable
    private final PendingIntent resolution;

    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, @Nullable String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, @Nullable String statusMessage, @Nullable PendingIntent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isSuccess() {
        return statusCode <= CommonStatusCodes.SUCCESS;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public Status getStatus() {
        return this;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + CommonStatusCodes.getStatusCodeString(statusCode)
                + ", resolution=" + resolution + ", message=" + statusMessage + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(resolution, flags);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel in) {
            int code = in.readInt();
            String message = in.readString();
            PendingIntent pi = in.readParcelable(PendingIntent.class.getClassLoader());
            return new Status(code, message, pi);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };
}
