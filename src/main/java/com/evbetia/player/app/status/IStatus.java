package com.evbetia.player.app.status;

import java.util.Map;

/**
 * One part of the player status, reported as a map under its name.
 */
public interface IStatus {
    Map<String, Object> getStatusMap();

    String getStatusName();
}
