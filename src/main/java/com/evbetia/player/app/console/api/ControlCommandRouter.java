/*
 * Maps a command name to its handler: each constant wraps an anonymous handler and forwards invoke
 * to it, so Enum.valueOf on a name such as "getTime" gives the handler. Handlers return nothing
 * and instead write their results into the caller-supplied parameters map.
 */
package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.util.time.TimeProvider;

import java.util.Map;

public enum ControlCommandRouter implements IControlCommandHandler {
    
    getPlayerInfo(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> command, Map<String, Object> parameters) {
            parameters.putAll(api.getPlayerInfo().toMapFromFields());
        }
    }),
    getTime(new IControlCommandHandler() {
        @Override
        public void invoke(IPlayerApi api, Map<String, String> command, Map<String, Object> parameters) {
            parameters.put("time", TimeProvider.currentTimeMillis());
        }
    }),
    ;
    final IControlCommandHandler invoker;

    ControlCommandRouter(IControlCommandHandler invoker) {
        this.invoker = invoker;
    }

    @Override
    public void invoke(IPlayerApi api, Map<String, String> command, Map<String, Object> parameters) {
        invoker.invoke(api, command, parameters);
    }
}
