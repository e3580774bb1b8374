// Stand-in for Firebase Cloud Messaging (not served by any registry): a received message — a data
// map. Tests build one with RemoteMessage.Builder, or from a Bundle of data entries.
package com.google.firebase.messaging;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "google.to";

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(@NonNull Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    @NonNull
    public synchronized Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals(KEY_FROM) && !key.equals("collapse_key") && !key.equals("message_type")) {
                    map.put(key, (String) value);
                }
            }
            data = Collections.unmodifiableMap(map);
        }
        return data;
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();
        private final Map<String, String> data = new HashMap<>();

        /**
         * An empty `to` is stored as given, whereas the Firebase builder throws
         * IllegalArgumentException for an empty `to`.
         */
        public Builder(@NonNull String to) {
            bundle.putString(KEY_TO, to);
        }

        @NonNull
        public Builder addData(@NonNull String key, @Nullable String value) {
            data.put(key, value);
            return this;
        }

        @NonNull
        public Builder setData(@NonNull Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        @NonNull
        public RemoteMessage build() {
            Bundle b = new Bundle(bundle);
            for (Map.Entry<String, String> e : data.entrySet()) {
                b.putString(e.getKey(), e.getValue());
            }
            return new RemoteMessage(b);
        }
    }
}
