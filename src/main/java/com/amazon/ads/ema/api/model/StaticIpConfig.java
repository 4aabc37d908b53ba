package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Static IP configuration of a network, see {@link WifiConfig}. The player reads none of its fields, so none travel.
 */
public class StaticIpConfig implements Parcelable {

    public StaticIpConfig() {}

    public StaticIpConfig(Parcel in) {}

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StaticIpConfig> CREATOR = new Creator<StaticIpConfig>() {
        @Override
        public StaticIpConfig createFromParcel(Parcel in) {
            return new StaticIpConfig(in);
        }

        @Override
        public StaticIpConfig[] newArray(int size) {
            return new StaticIpConfig[size];
        }
    };
}
