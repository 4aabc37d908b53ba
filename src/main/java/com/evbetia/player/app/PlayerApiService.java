/*
 * Serves the player API to other processes over a binder, and gives callers a client that picks
 * the cheapest route. In the main process the client hands out a `PlayerApiImpl` directly.
 * Elsewhere it binds to this service and wraps the binder in `PlayerApiServiceA_ClientWrapper`,
 * which sends each call as a command name with a list of strings. On the service side the binder
 * looks up the command in `methodInvokers`, which fills the caller's list in place. `bindAndWait`
 * turns the callback-based `bind` into a blocking call with a timeout.
 */
package com.evbetia.player.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.evbetia.player.app.api.IPlayerApi;
import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.api.PlayerApiImpl;
import com.evbetia.player.app.api.data.PlayerInfoData;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.io.NotActiveException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerApiService extends Service {
    PlayerApiImpl apiImpl = new PlayerApiImpl(AppContext.getInstance());
    /**
     * Command name to handler. A handler writes its result into the list it is given, and the
     * binder sends that list back to the caller.
     */
    Map<String, IMethodInvoker> methodInvokers = new HashMap<>();

    interface IMethodInvoker {
        void invoke(List<String> data);
    }

    public PlayerApiService() {
        methodInvokers.put("getPlayerInfo", new IMethodInvoker() {
            @Override
            public void invoke(List<String> data) {
                // Clearing first keeps any strings sent by the caller out of the reply.
                data.clear();
                data.addAll(apiImpl.getPlayerInfo().toListFromFields());
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private final PlayerApiServiceA.Stub binder = new PlayerApiServiceA.Stub() {
        @Override
        public void getPlayerInfo(String cmd, List<String> cmdData) throws RemoteException {
            // The command string, not the binder method, picks the handler, and a name with no
            // handler throws.
            IMethodInvoker invoker = methodInvokers.get(cmd);
            if (invoker != null) {
                invoker.invoke(cmdData);
            } else {
                throw new RuntimeException("no such method: '" + cmd + "'");
            }
        }

        @Override
        public void invokeCommand(String cmd, List<String> cmdData) throws RemoteException {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static IPlayerApiServiceClient getRuntimeClient(Context context) {
        return new PlayerApiServiceClient(context);
    }

    static class PlayerApiServiceClient implements IPlayerApiServiceClient {
        Context context;

        public PlayerApiServiceClient(Context context) {
            this.context = context;
        }

        @Override
        public void bind(OnPlayerApiReady clientReadyHandler) {
            // In the main process, `onReady` runs at once, before this method returns.
            if (AppContext.getInstance().isMainProcess()) {
                clientReadyHandler.onReady(new PlayerApiImpl(AppContext.getInstance()));
            } else {
                try {
                    AppContext.logger().debug(this.context, "binding to service");
                    Intent intent = new Intent(this.context, PlayerApiService.class);
                    // BIND_AUTO_CREATE creates the service if it is not running. `onReady` arrives
                    // later, through the connection.
                    context.bindService(intent, new PlayerApiServiceConnection(this.context, clientReadyHandler),
                            Context.BIND_AUTO_CREATE);
                } catch (Throwable t) {
                    // A failure to start binding reaches the handler the same way as a later
                    // failure in the connection.
                    clientReadyHandler.onError(t);
                }
            }
        }

        @Override
        public IPlayerApi bindAndWait(long timeout) throws Throwable {
            IPlayerApi api;

            if (AppContext.getInstance().isMainProcess()) {
                api = new PlayerApiImpl(AppContext.getInstance());
            } else {
                AsyncOnPlayerApiReady asyncReady = new AsyncOnPlayerApiReady();
                asyncReady.bind(this, timeout);
                // There are three outcomes: an API is returned, the stored error is thrown, or the
                // wait timed out with neither set and `NotActiveException` is thrown.
                if (asyncReady.playerApi != null) {
                    api = asyncReady.playerApi;
                } else {
                    if (asyncReady.error != null) {
                        throw asyncReady.error;
                    }
                    throw new NotActiveException("service not available");
                }
            }

            return api;
        }

        static class AsyncOnPlayerApiReady implements OnPlayerApiReady {
            Throwable error;
            public IPlayerApi playerApi;

            @Override
            public synchronized void onReady(IPlayerApi api) {
                playerApi = api;
                notifyAll();
            }

            @Override
            public synchronized void onError(Throwable error) {
                this.error = error;
                notifyAll();
            }

            /**
             * Holding the monitor from the bind call until `wait` releases it means `onReady` or
             * `onError` on another thread cannot notify before the wait starts. By `Object.wait`,
             * a timeout of 0 waits with no limit.
             */
            public synchronized void bind(PlayerApiServiceClient apiServiceClient, long timeout) {
                try {
                    apiServiceClient.bind(this);
                    wait(timeout);
                } catch (InterruptedException e) {
                    // An interrupt is kept as the error, so `bindAndWait` rethrows it.
                    error = e;
                }
            }
        }

        static class PlayerApiServiceConnection implements ServiceConnection {
            ILogger logger = AppContext.getInstance().getLogger();
            OnPlayerApiReady readyHandler;
            Context clientContext;

            public PlayerApiServiceConnection(Context clientContext, OnPlayerApiReady clientReadyHandler) {
                this.clientContext = clientContext;
                this.readyHandler = clientReadyHandler;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logger.trace(this, "disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    logger.debug(this, "connected");
                    // In the same process this yields the stub itself, and elsewhere a proxy.
                    PlayerApiServiceA remoteService = PlayerApiServiceA.Stub.asInterface(service);
                    readyHandler.onReady(new PlayerApiServiceA_ClientWrapper(remoteService));
                } catch (Throwable t) {
                    readyHandler.onError(t);
                }
            }
        }
    }

    static class PlayerApiServiceA_ClientWrapper implements IPlayerApi {
        PlayerApiServiceA service;

        PlayerApiServiceA_ClientWrapper(PlayerApiServiceA service) {
            this.service = service;
        }

        @Override
        public PlayerInfoData getPlayerInfo() {
            try {
                List<String> cmdData = new ArrayList<>();
                service.getPlayerInfo("getPlayerInfo", cmdData);
                // The service returns the fields as a list of strings, and they are read back into
                // a new object. Any failure, including a `RemoteException`, is rethrown unchecked.
                return (PlayerInfoData) new PlayerInfoData().fromListToFields(cmdData);
            } catch (Throwable ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
