/*
 * Makes the network status Parcelable with no content. The Parcel constructor and writeToParcel
 * both do nothing, so an unmarshalled instance is always empty.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network connection status. The player reads none of its fields, so none travel.
 */
public class NetworkStatus implements Parcelable {

    public NetworkStatus() {}

    /**
     * Reads nothing. Any field added later must be read here in the same order that writeToParcel
     * writes it.
     */
    public NetworkStatus(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NetworkStatus> CREATOR = new Creator<NetworkStatus>() {
        @Override
        public NetworkStatus createFromParcel(Parcel in) {
            return new NetworkStatus(in);
        }

        @Override
        public NetworkStatus[] newArray(int size) {
            return new NetworkStatus[size];
        }
    };
}
