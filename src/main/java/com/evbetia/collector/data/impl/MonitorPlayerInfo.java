/*
 * Holds a player's descriptive details (device, OS name and version, player version, brand, type
 * and a free-form extra text) on top of the five fields and row layout inherited from
 * MonitorPlayerUpdate. It reads and writes them as one 'i' row. writeReportEntry appends seven
 * columns after the base columns. parseReportEntry reads them after the base class has checked the
 * type and version and read its own columns. Version 3 rows carry the extra-info column, while
 * older rows are read without it. equals covers the base fields plus the seven added ones, and
 * hashing is inherited from the base fields.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerInfo;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerInfo
        extends MonitorPlayerUpdate
        implements IMonitorPlayerInfo, Cloneable {
    public static final char REPORT_TYPE_ID_MONITOR_INFO = 'i';

    public static final long serialVersionUID = 3l;

    public String deviceName;

    public String osName;

    public String osVersion;

    public String playerVersion;

    public String playerBrand;

    public String playerType;

    /**
     * Hides the base class field of the same name; this one is what getReportOriginVersion returns
     * and what decides whether the extra-info column is read. It starts at 3, so an object built
     * in code reports the current version.
     */
    public long originVersion = 3l;

    public String customExtraInfo;


    public MonitorPlayerInfo() {
    }

    public MonitorPlayerInfo(String playerId,
                             String playerName,
                             String screenKey,

                             String deviceName,
                             String osName,
                             String osVersion,
                             String playerVersion,
                             String playerBrand,
                             String playerType,
                             String internalAddress,
                             String playerState,

                             String customExtraInfo) {
        init(playerId, playerName, screenKey, deviceName, osName, osVersion, playerVersion, playerBrand, playerType, internalAddress, playerState, customExtraInfo);
    }

    public void init(String playerId,
                     String playerName,
                     String screenKey,

                     String deviceName,
                     String osName,
                     String osVersion,
                     String playerVersion,
                     String playerBrand,
                     String playerType,
                     String internalAddress,
                     String playerState,

                     String customExtraInfo) {

        // Base fields go through the base init, so construction and parsing set them the same way.
        super.init(
                playerId,
                playerName,
                screenKey,
                internalAddress,
                playerState);

        this.deviceName = deviceName;
        this.osName = osName;
        this.osVersion = osVersion;
        this.playerVersion = playerVersion;
        this.playerBrand = playerBrand;
        this.playerType = playerType;
        this.customExtraInfo = customExtraInfo;
    }

    @Override
    public boolean equals(Object obj) {
        // Returns true only for the same reference when obj is null, of another class, or this
        // object. Because the class must match exactly, an info never equals a plain update, even
        // with identical base fields.
        if (obj == null ||
                !this.getClass().equals(obj.getClass()) ||
                obj == this) {
            return this == obj;
        }

        return fieldEqual((MonitorPlayerInfo) obj);
    }

    public boolean fieldEqual(MonitorPlayerInfo that) {
        // Stops at the base fields when any of them differ. hashCode is inherited and covers only
        // those base fields, so equal infos still hash alike.
        boolean res = super.fieldEqual(that);
        res = res && nonUpdateEquals(that);

        return res;
    }

    @Override
    public boolean nonUpdateEquals(IMonitorPlayerInfo info) {
        // Ignores the base fields, so two infos for the same device whose player name or state
        // differ still match. StringUtils.equals treats null as equal only to null.
        return StringUtils.equals(deviceName, info.getDeviceName()) &&
                StringUtils.equals(osName, info.getOsName()) &&
                StringUtils.equals(osVersion, info.getOsVersion()) &&
                StringUtils.equals(playerVersion, info.getPlayerVersion()) &&
                StringUtils.equals(playerBrand, info.getPlayerBrand()) &&
                StringUtils.equals(playerType, info.getPlayerType()) &&
                StringUtils.equals(customExtraInfo, info.getCustomExtraInfo());
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    @Override
    public String getPlayerVersion() {
        return playerVersion;
    }

    public void setPlayerVersion(String playerVersion) {
        this.playerVersion = playerVersion;
    }

    @Override
    public String getPlayerBrand() {
        return playerBrand;
    }

    public void setPlayerBrand(String playerBrand) {
        this.playerBrand = playerBrand;
    }

    @Override
    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    @Override
    public void setOriginVersion(long version) {
        this.originVersion = version;
    }

    @Override
    public String getCustomExtraInfo() {
        return customExtraInfo;
    }

    public void setCustomExtraInfo(String customExtraInfo) {
        this.customExtraInfo = customExtraInfo;
    }

    @Override
    public void writeReportEntry(PrintWriter output) {
        // Base columns come first: 'i', the fixed version 3, id, name, screen key, address and the
        // Base64 state.
        super.writeEntryData(output);

        // PrintWriter prints a null String as the text null, so unset fields are written as null
        // rather than left empty.
        output.print(getDeviceName());
        output.print(';');

        output.print(getOsName());
        output.print(';');

        output.print(getOsVersion());
        output.print(';');

        output.print(getPlayerVersion());
        output.print(';');

        output.print(getPlayerBrand());
        output.print(';');

        output.print(getPlayerType());
        output.print(';');

        // Null and empty extra info both become an empty column, which parsing turns back into
        // null.
        output.print(StringUtils.isEmpty(getCustomExtraInfo()) ? "" : getCustomExtraInfo());
        output.print(';');

        output.print('\n');
    }

    @Override
    public void parseReportEntry(long version, char rowType, RowTokenizer rowTokenizer)
            throws IOException {
        // Gives the base parse this class's own type id instead of rowType, so the base type check
        // compares 'i' with the overridden getReportTypeId and passes. The base version check uses
        // the overridden getReportVersion, so versions up to 3 are accepted.
        super.parseReportEntry(version, REPORT_TYPE_ID_MONITOR_INFO, rowTokenizer);
        // The base parse stores the version in the base class field that this class's
        // originVersion hides. This call records it here too, so the column check below and
        // getReportOriginVersion see the row's version.
        setOriginVersion(version);

        setDeviceName(rowTokenizer.nextStringColumn());
        setOsName(rowTokenizer.nextStringColumn());
        setOsVersion(rowTokenizer.nextStringColumn());
        setPlayerVersion(rowTokenizer.nextStringColumn());
        setPlayerBrand(rowTokenizer.nextStringColumn());
        setPlayerType(rowTokenizer.nextStringColumn());

        // Rows older than version 3 have no extra info column. Reading one here would take a
        // column that isn't there, so for such rows the field is cleared instead.
        if (originVersion >= 3l) {
            // An empty column is stored as null, matching how writeReportEntry writes null extra
            // info.
            String customExtraInfoEncoded = rowTokenizer.nextStringColumn();
            setCustomExtraInfo(StringUtils.isEmpty(customExtraInfoEncoded) ? null : customExtraInfoEncoded);
        } else {
            setCustomExtraInfo(null);
        }
    }

    @Override
    public String toString() {
        // Produces ClassName{row text}, with the row's newline turned into a space.
        StringWriter smsw = new StringWriter();
        smsw.write(this.getClass().getName());
        smsw.write("{");
        writeReportEntry(new PrintWriter(smsw));
        smsw.write("}");

        return smsw.toString().replace('\n', ' ');
    }


    @Override
    public long getReportOriginVersion() {
        return originVersion;
    }

    @Override
    public long getReportVersion() {
        // Fixed at 3: the highest row version this class accepts and the version it always writes,
        // whatever version the data was read from.
        return 3l;
    }

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_MONITOR_INFO;
    }
}
