package com.evbetia.player.app.api;

/**
 * Gives the player API: directly in the main process, through the bound service in the others.
 */
public interface IPlayerApiServiceClient {
    interface OnPlayerApiReady {
        void onReady(IPlayerApi playerApi);

        void onError(Throwable error);
    }

    void bind(OnPlayerApiReady callback);

    /**
     * Waits up to timeout ms for the API.
     */
    IPlayerApi bindAndWait(long timeout) throws Throwable;
}
