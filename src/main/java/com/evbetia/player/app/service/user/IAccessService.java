package com.evbetia.player.app.service.user;

public interface IAccessService {
    /**
     * Query parameters that identify the player on app server fetch requests.
     */
    String getFetchParams();
}
