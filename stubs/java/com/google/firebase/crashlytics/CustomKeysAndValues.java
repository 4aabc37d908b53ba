// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): custom keys of a
// recorded exception.
package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomKeysAndValues {
    final Map<String, String> values;

    CustomKeysAndValues(Builder builder) {
        this.values = new LinkedHashMap<>(builder.values);
    }

    /**
     * Only string and boolean here; Firebase's builder also takes int, long, float, double.
     */
    public static class Builder {
        final Map<String, String> values = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            values.put(key, Boolean.toString(value));
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(this);
        }
    }
}
