/*
 * Logs in against the app server with an HTTPS GET, keeps the returned user, the session token and
 * the server URL the login was made against, and notifies three dispatchers: login outcomes,
 * logged-in events and logged-out events. Other code adds the session to its request parameters
 * through getSessionParams, and validateServer ends the session once the configured server no
 * longer matches the recorded one. The session fields are volatile because the result handler
 * writes them and getter callers read them.
 */
package com.evbetia.player.app.service.user;

import com.google.gson.Gson;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.ServiceEventDispatcher;
import com.evbetia.player.app.service.ServiceResultDispatcher;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Logs the user in to the app server; the session lasts while the server stays the same.
 */
public class UserService extends AbstractHttpService {
    public static final String SERVER_URI = "Server/user/";
    public static final String LOGIN_URI = SERVER_URI + "login";
    public static final String SESSION_PARAM = "session";

    volatile User user;
    volatile String session;
    volatile String sessionServer;

    final ServiceResultDispatcher<User> loginListeners;
    final ServiceEventDispatcher loggedInListeners;
    final ServiceEventDispatcher loggedOutListeners;

    public UserService(IAppContext appContext) {
        super(appContext);
        loginListeners = new ServiceResultDispatcher<>(appContext);
        loggedInListeners = new ServiceEventDispatcher(appContext);
        loggedOutListeners = new ServiceEventDispatcher(appContext);
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public User getUser() {
        return user;
    }

    public AsyncRequestToken login(String loginName, String password) {
        // Captured before the request, so the session is tied to the server configured when the
        // login started, even if the setting changes while it runs.
        final String server = appContext.getAppServerUrl(null);
        final Map<String, String> params = new HashMap<>(2);
        params.put("login", loginName);
        params.put("password", password);
        return httpsGet(appContext.getAppServerUrl(LOGIN_URI), params, new IResultHandler() {
            @Override
            public void onResult(AsyncRequestToken request, String data, HttpURLConnection connection) {
                LoginResult response;
                try {
                    response = new Gson().fromJson(data, LoginResult.class);
                } catch (Exception e) {
                    // A Gson parse failure goes through this handler's own onError, so listeners
                    // receive it as a login error.
                    onError(request, e, "Login data error");
                    return;
                }
                if (response == null || !response.isSuccessfull() || response.user == null) {
                    // Covers a body that parsed to null, a failure flag, and a success without a
                    // user; the raw body becomes the exception message, and the error text comes
                    // from getMessage with "Login has failed" as its argument, or that text alone
                    // when the response is null.
                    onError(request, new Exception(data), response != null ? response.getMessage("Login has failed") : "Login has failed");
                    return;
                }
                user = response.user;
                session = response.session;
                sessionServer = server;
                // State is stored before either dispatch, so listeners that call isLoggedIn or
                // getSessionParams already see the new session.
                loginListeners.dispatchResult(request, user);
                loggedInListeners.dispatch();
            }

            @Override
            public void onError(AsyncRequestToken request, Exception ex, String errorMessage) {
                loginListeners.dispatchError(request, ex, errorMessage);
            }
        });
    }

    public void logout() {
        // Captured first so logged-out listeners fire only when a session actually ended; calling
        // logout twice notifies once.
        boolean wasLoggedIn = isLoggedIn();
        user = null;
        session = null;
        sessionServer = null;
        if (wasLoggedIn)
            loggedOutListeners.dispatch();
    }

    /**
     * Ends the session when the app server has changed since the login.
     */
    public void validateServer() {
        if (isLoggedIn() && !appContext.getAppServerUrl(null).equals(sessionServer))
            logout();
    }

    /**
     * Adds the session of the logged in user to request parameters.
     */
    public void getSessionParams(Map<String, String> params) {
        if (session != null)
            params.put(SESSION_PARAM, session);
    }

    public ServiceResultDispatcher<User> getLoginListeners() {
        return loginListeners;
    }

    public ServiceEventDispatcher getLoggedInListeners() {
        return loggedInListeners;
    }

    public ServiceEventDispatcher getLoggedOutListeners() {
        return loggedOutListeners;
    }

    static class LoginResult extends ResultEntity {
        public User user;
        public String session;
    }
}
