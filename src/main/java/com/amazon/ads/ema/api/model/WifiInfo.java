/*
 * Holds a snapshot of a WiFi connection (link state, SSID, signal, speed, frequency and addresses)
 * and moves it through an Android Parcel. writeToParcel and the Parcel constructor, reached
 * through CREATOR, must keep the same field order and types, because the parcel is read by
 * position with no field tags.
 */
package com.amazon.ads.ema.api.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WiFi connection information.
 */
public class WifiInfo implements Parcelable {

    /** Whether WiFi is currently connected */
    public boolean connected;

    /** The SSID of the connected network */
    public String ssid;

    /** Signal strength in dBm */
    public int signalStrengthDbm;

    /** Signal level */
    public int signalLevel;

    /** Link speed in Mbps */
    public int linkSpeedMbps;

    /** Frequency */
    public int frequency;

    /** IP address */
    public String ipAddress;

    /** MAC address */
    public String macAddress;

    public WifiInfo() {}

    public WifiInfo(Parcel in) {
        // The boolean travels as one byte, 1 for true and 0 for false, since it is written with
        // writeByte; any nonzero byte reads back as true.
        connected = in.readByte() != 0;
        ssid = in.readString();
        signalStrengthDbm = in.readInt();
        signalLevel = in.readInt();
        linkSpeedMbps = in.readInt();
        frequency = in.readInt();
        // The string fields may be null, because writeString and readString carry null through.
        ipAddress = in.readString();
        macAddress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(ssid);
        dest.writeInt(signalStrengthDbm);
        dest.writeInt(signalLevel);
        dest.writeInt(linkSpeedMbps);
        dest.writeInt(frequency);
        dest.writeString(ipAddress);
        dest.writeString(macAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WifiInfo> CREATOR = new Creator<WifiInfo>() {
        @Override
        public WifiInfo createFromParcel(Parcel in) {
            return new WifiInfo(in);
        }

        @Override
        public WifiInfo[] newArray(int size) {
            return new WifiInfo[size];
        }
    };
}
