// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): fetch state.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    long fetchTimeMillis = -1;

    /**
     * -1 until the first fetch.
     */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
