/*
 * Holds a player's status (id, name, screen key, internal address and state) and converts it to
 * and from one 'u' row of ';'-terminated columns: type, version, then the five fields.
 * writeEntryData writes the columns without a line end, so MonitorPlayerInfo can append its own
 * columns before ending the row. parseReportEntry runs its checks through the overridable
 * getReportTypeId and getReportVersion, so a subclass changes both checks by overriding them.
 * Version 1 rows have no state column.
 */
package com.evbetia.collector.data.impl;

import com.evbetia.collector.data.IMonitorPlayerUpdate;
import com.evbetia.util.RowTokenizer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class MonitorPlayerUpdate
        implements IMonitorPlayerUpdate, Cloneable {
    public static final char REPORT_TYPE_ID_MONITOR_UPDATE = 'u';

    public static final long serialVersionUID = 2l;

    public String playerId;

    public String playerName;

    public String screenKey;

    public String internalAddress;

    public String playerState;

    /**
     * Version of the last parsed row; for objects not built by parsing it is 2, the current
     * version.
     */
    public long originVersion = 2l;

    public MonitorPlayerUpdate() {
    }

    public MonitorPlayerUpdate(String playerId,
                               String playerName,
                               String screenKey,

                               String internalAddress,
                               String playerState) {
        init(playerId, playerName, screenKey, internalAddress, playerState);
    }

    public void init(String playerId,
                     String playerName,
                     String screenKey,

                     String internalAddress,
                     String playerState) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.screenKey = screenKey;
        this.internalAddress = internalAddress;
        this.playerState = playerState;
    }

    @Override
    public boolean equals(Object obj) {
        // True only for the same reference unless obj is exactly this class. A MonitorPlayerInfo
        // therefore never equals a plain update.
        if (obj == null ||
                !this.getClass().equals(obj.getClass()) ||
                obj == this) {
            return this == obj;
        }

        return fieldEqual((MonitorPlayerUpdate) obj);
    }

    public boolean fieldEqual(MonitorPlayerUpdate that) {
        // Null-safe per field: two null values count as equal.
        return StringUtils.equals(playerId, that.playerId) &&
                StringUtils.equals(playerName, that.playerName) &&
                StringUtils.equals(screenKey, that.screenKey) &&
                StringUtils.equals(internalAddress, that.internalAddress) &&
                StringUtils.equals(playerState, that.playerState);

    }

    @Override
    public int hashCode() {
        // XOR of the field hashes, with null counting as 0. Equal values in two fields cancel out:
        // id "a" and name "a" with the other fields null give 0.
        return hashCode(playerId) ^
                hashCode(playerName) ^
                hashCode(screenKey) ^
                hashCode(internalAddress) ^
                hashCode(playerState);
    }

    public final int hashCode(String str) {
        return str != null ? str.hashCode() : 0;
    }


    @Override
    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    @Override
    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    @Override
    public String getScreenKey() {
        return screenKey;
    }

    public void setScreenKey(String screenKey) {
        this.screenKey = screenKey;
    }

    @Override
    public String getInternalAddress() {
        return internalAddress;
    }

    public void setInternalAddress(String internalAddress) {
        this.internalAddress = internalAddress;
    }

    @Override
    public String getPlayerState() {
        return playerState;
    }

    public void setPlayerState(String playerState) {
        this.playerState = playerState;
    }

    public void setOriginVersion(long version) {
        this.originVersion = version;
    }

    public void writeEntryData(PrintWriter output) {
        output.print(getReportTypeId());
        output.print(';');

        output.print(getReportVersion());
        output.print(';');

        output.print(getPlayerId());
        output.print(';');

        output.print(getPlayerName());
        output.print(';');

        output.print(getScreenKey());
        output.print(';');

        output.print(getInternalAddress());
        output.print(';');

        // The state is Base64-encoded from its platform-default-charset bytes. The Base64 alphabet
        // has no ';', so a state containing the separator still fits in one column. A null state
        // becomes an empty column, and "on" becomes b24=.
        output.print(new String(Base64.encodeBase64(StringUtils.defaultString(getPlayerState()).getBytes())));
        output.print(';');
    }

    @Override
    public void writeReportEntry(PrintWriter output) {
        // Only the line end is added here; subclasses write their extra columns before it.
        writeEntryData(output);

        output.print('\n');

    }

    @Override
    public void parseReportEntry(long version, char rowType, RowTokenizer rowTokenizer)
            throws IOException {
        // Set before the checks, so a row rejected below still leaves its version recorded.
        this.originVersion = version;

        if (rowType != getReportTypeId()) {
            throw new IOException(
                    "report type id mismatch, expected " +
                            "'" + getReportTypeId() + "'" +
                            " got " + "'" + rowType + "'");
        }

        // Rows newer than this class understands are refused: above 2 here, or above whatever a
        // subclass returns.
        if (version > getReportVersion()) {
            throw new IOException("report version can not be greater than parsing instance version");
        }

        // Java evaluates these arguments left to right, so the columns are consumed in init's
        // order: id, name, screen key, address, then state. Version 1 rows leave the state null
        // and read nothing more. Later rows decode the column from Base64 using the platform
        // default charset.
        init(rowTokenizer.nextStringColumn(),
                rowTokenizer.nextStringColumn(),
                rowTokenizer.nextStringColumn(),
                rowTokenizer.nextStringColumn(),

                // firstly seen in version 2
                this.originVersion > 1 ? new String(Base64.decodeBase64(rowTokenizer.nextStringColumn().getBytes())) : null);
    }

    @Override
    public String toString() {
        // Produces ClassName{row text}, with the newline turned into a space; MonitorPlayerInfo's
        // columns appear too when it is the runtime class.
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
        // The highest row version accepted and the version always written; MonitorPlayerInfo
        // overrides it with 3.
        return 2l;
    }

    @Override
    public char getReportTypeId() {
        return REPORT_TYPE_ID_MONITOR_UPDATE;
    }
}
