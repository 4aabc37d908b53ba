/*
 * Drives a display over a plain TCP socket on port 1515 by sending short binary frames. Each shown
 * frame starts with 0xAA and ends with a byte equal to the sum of the bytes between them.
 * sendCommand(String) turns hex text into bytes, and sendCommand(byte[]) opens a new connection
 * for every frame. The reply is read, in a single read of up to 256 bytes, only when debug logging
 * is on.
 */
package com.evbetia.app.player.tv;

import com.evbetia.player.model.base.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.Validate;

public class SamsungTvService extends Loggable implements TvService {

    public static final String VENDOR = "Samsung";
    public static final int PORT = 1515;
    public static final int SOCKET_TIMEOUT = 10000;
    public static final int MAX_RESPONSE_SIZE = 256;

    public final String host;

    public SamsungTvService(String host) {
        this.host = host;
    }

    @Override
    public void sendTurnOn() throws IOException {
        sendCommand("AA 11 00 01 01 13");
    }

    @Override
    public void sendSetHdmi1() throws IOException {
        sendCommand("AA 14 00 01 21 36");
    }

    @Override
    public void sendSetVolume(int level) throws IOException {
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("incorrect volume level: " + level);
        }
        byte[] command = new byte[] {(byte) 0xAA, 0x12, 0x00, 0x01, 0x00, 0x00};
        // For levels 0 to 100, level*0x101 puts the level in both bytes and adding 0x13 never
        // carries, so byte 4 is the level and byte 5 is level+0x13; for example, 32 gives 0x2033,
        // so the bytes are 0x20 and 0x33.
        int arg0 = 0x13 + level * 0x101;
        command[4] = (byte) (arg0 >> 8);
        command[5] = (byte) (arg0 & 0xFF);
        sendCommand(command);
    }

    public final void sendCommand(String hexCommand) throws IOException {
        Validate.notEmpty(hexCommand);
        // Null or empty text is rejected before stripping, but text made only of separators
        // becomes empty and decodes to no bytes; an odd number of hex digits makes decodeHex fail,
        // which is reported as an IOException.
        hexCommand = hexCommand.replaceAll("[^0-9A-Fa-f]+", "");
        byte[] rawCommand;
        try {
            rawCommand = Hex.decodeHex(hexCommand.toCharArray());
        } catch (Exception e) {
            throw new IOException("not a hex command: " + hexCommand, e);
        }
        sendCommand(rawCommand);
    }

    public final void sendCommand(byte[] rawCommand) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, PORT), SOCKET_TIMEOUT);
            socket.setSoTimeout(SOCKET_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(rawCommand);

            if (isLogDebug()) {
                logDebug("sending command: " + new String(Hex.encodeHex(rawCommand)));

                InputStream in = socket.getInputStream();
                byte[] response = new byte[MAX_RESPONSE_SIZE];
                int n = in.read(response);
                // read returns -1 when the TV closes the connection without a response
                logDebug("received response: " + new String(Hex.encodeHex(Arrays.copyOf(response, Math.max(n, 0)))));
            }
        }
    }
}
