/*
 * Commands a TV to power on, switch to HDMI 1 or set its volume.
 */
package com.evbetia.app.player.tv;

import java.io.IOException;

public interface TvService {

    void sendTurnOn() throws IOException;

    void sendSetHdmi1() throws IOException;

    void sendSetVolume(int level) throws IOException;
}
