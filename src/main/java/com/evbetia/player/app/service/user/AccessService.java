/*
 * Builds the player-identifying query string for fetch requests from the app context's player
 * info.
 */
package com.evbetia.player.app.service.user;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IPlayerInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccessService implements IAccessService {
    final IAppContext appContext;

    public AccessService(IAppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public String getFetchParams() {
        IPlayerInfo playerInfo = appContext.getPlayerInfo();
        String playerId = playerInfo != null ? playerInfo.getPlayerId() : null;
        try {
            // A missing player info or id yields "pid=" with an empty value; otherwise the id is
            // URL-encoded, so an id "a b" becomes "pid=a+b".
            return "pid=" + (playerId != null ? URLEncoder.encode(playerId, "UTF-8") : "");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
