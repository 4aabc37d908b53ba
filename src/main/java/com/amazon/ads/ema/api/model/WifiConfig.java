package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WiFi network configuration.
 */
public class WifiConfig implements Parcelable {

    /**
     * The SSID of the network to connect to.
     */
    public String ssid;

    /**
     * The password/passphrase of the wifi network.
     */
    public String password;

    /**
     * The security type.
     */
    public String securityType;

    /** Indicates whether the hidden SSID property should be set */
    public boolean hidden;

    /** Network priority */
    public int priority;

    /** Static IP configuration, see {@link StaticIpConfig} */
    public StaticIpConfig staticIp;

    public WifiConfig() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any new field has to be
     * added at the same position in both methods.
     */
    public WifiConfig(Parcel in) {
        ssid = in.readString();
        password = in.readString();
        securityType = in.readString();
        // The boolean travels as one byte, and any nonzero byte reads back as true.
        hidden = in.readByte() != 0;
        priority = in.readInt();
        // staticIp may be null, because writeParcelable records a null marker. The class loader
        // lets the nested type be resolved when it is read.
        staticIp = in.readParcelable(StaticIpConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(password);
        dest.writeString(securityType);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeInt(priority);
        dest.writeParcelable(staticIp, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiConfig> CREATOR = new Creator<WifiConfig>() {
        @Override
        public WifiConfig createFromParcel(Parcel in) {
            return new WifiConfig(in);
        }

        @Override
        public WifiConfig[] newArray(int size) {
            return new WifiConfig[size];
        }
    };
}
