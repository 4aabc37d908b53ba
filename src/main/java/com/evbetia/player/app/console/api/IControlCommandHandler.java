package com.evbetia.player.app.console.api;

import com.evbetia.player.app.api.IPlayerApi;

import java.util.Map;

/**
 * Runs one console command and puts its answer into parameters.
 */
public interface IControlCommandHandler {
    void invoke(IPlayerApi api, Map<String, String> command, Map<String, Object> parameters);
}
