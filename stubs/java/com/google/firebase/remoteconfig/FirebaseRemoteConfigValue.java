// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): one config value.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    public String asString() {
        return value != null ? value : "";
    }

    /**
     * Like Firebase: "1", "true", "t", "yes", "y", "on" are true; a missing value is false.
     */
    public boolean asBoolean() {
        if (value == null)
            return false;
        String v = value.trim().toLowerCase();
        if (v.matches("1|true|t|yes|y|on"))
            return true;
        if (v.matches("0|false|f|no|n|off|"))
            return false;
        throw new IllegalArgumentException("[Value: " + value + "] cannot be interpreted as a boolean.");
    }

    public long asLong() {
        return value == null ? 0L : Long.parseLong(value.trim());
    }

    public double asDouble() {
        return value == null ? 0d : Double.parseDouble(value.trim());
    }
}
