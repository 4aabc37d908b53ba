/*
 * Makes the device identity Parcelable with no content. The Parcel constructor and writeToParcel
 * both do nothing, so an unmarshalled instance is always empty.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Device identity information. The player reads none of its fields, so none travel.
 */
public class DeviceInfo implements Parcelable {

    public DeviceInfo() {}

    /**
     * Reads nothing. Any field added later must be read here in the order that writeToParcel
     * writes it.
     */
    public DeviceInfo(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };
}
