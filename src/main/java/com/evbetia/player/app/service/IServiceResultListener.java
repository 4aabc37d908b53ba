package com.evbetia.player.app.service;

/**
 * Receives the outcome of an asynchronous service request on the UI thread.
 */
public interface IServiceResultListener<T> {
    void onResult(AbstractHttpService.AsyncRequestToken request, T result);

    void onError(AbstractHttpService.AsyncRequestToken request, Exception e, String errorMessage);
}
