/*
 * Exposes the player API to other processes through a bound service, and gives callers a way to
 * obtain an IPlayerApi. Inside the service, binder calls are routed by method name through
 * methodInvokers, which fill the caller's string list with the player info fields. Code running in
 * the main process gets a PlayerApiImpl directly. Other processes bind to the service and receive
 * a PlayerApiServiceA_ClientWrapper, which turns the returned string list back into a
 * PlayerInfoData. bindAndWait turns the asynchronous binding into a blocking call with a timeout.
 */
package com.evbetia.player.app.services;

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
    public static interface IMethodInvoker {
        void invoke(List<String> params);
    }
    PlayerApiImpl apiImpl = new PlayerApiImpl(AppContext.getInstance());
    /**
     * Maps a method name to its handler. Each handler overwrites params in place with its result,
     * because that string list is the only data sent back in the binder reply.
     */
    Map<String, IMethodInvoker> methodInvokers = new HashMap<>();
    {
        methodInvokers.put("getPlayerInfo", new IMethodInvoker() {
            @Override
            public void invoke(List<String> params) {
                // Cleared first so the caller's input strings don't stay in front of the result
                // fields.
                params.clear();
                params.addAll(apiImpl.getPlayerInfo().toListFromFields());
            }
        });
    }
    private final PlayerApiServiceA.Stub binder = new PlayerApiServiceA.Stub() {

        @Override
        public void getPlayerInfo(String method, List<String> params) throws RemoteException {
            // Dispatches on the method argument rather than on which binder method was called, so
            // any registered name can be reached through this entry point.
            PlayerApiService.IMethodInvoker invoker = methodInvokers.get(method);
            if (invoker == null) {
                // An unknown name makes the call fail instead of returning the list unchanged.
                throw new RuntimeException("no such method: '" + method + "'");
            }
            else {
                invoker.invoke(params);
            }
        }

        // Has no effect. The stub still writes params back, so the caller receives its own list
        // unchanged.
        @Override
        public void invokeCommand(String method, List<String> params) throws RemoteException {
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static public IPlayerApiServiceClient getRuntimeClient(Context context) {
        return new PlayerApiServiceClient(context);
    }

    public static class PlayerApiServiceClient implements IPlayerApiServiceClient {
        public Context context;

        public PlayerApiServiceClient(Context context) {
            this.context = context;
        }

        /**
         * Uses the API directly in the main process, otherwise binds to the service.
         */
        public void bind(OnPlayerApiReady callback) {
            // In the main process the callback runs synchronously before bind returns. Otherwise
            // it runs later, from the service connection.
            if (AppContext.getInstance().isMainProcess()) {
                callback.onReady(new PlayerApiImpl(AppContext.getInstance()));
            }
            else {
                try {
                    AppContext.logger().debug(this.context, "binding to service");
                    Intent intent = new Intent(this.context, PlayerApiService.class);
                    // BIND_AUTO_CREATE creates the service if it is not running; the connection
                    // object receives the binder in onServiceConnected.
                    this.context.bindService(intent, new PlayerApiServiceConnection(context, callback), Context.BIND_AUTO_CREATE);
                }
                catch (Throwable t) {
                    // Errors thrown by bindService itself are reported through the callback's
                    // onError rather than to the caller.
                    callback.onError(t);
                }
            }
        }

        public IPlayerApi bindAndWait(long timeout) throws Throwable {
            if (AppContext.getInstance().isMainProcess()) {
                return new PlayerApiImpl(AppContext.getInstance());
            }
            else {
                AsyncOnPlayerApiReady callback = new AsyncOnPlayerApiReady();
                // Blocks for up to timeout milliseconds. With a timeout of 0, Object.wait waits
                // until one of the callbacks arrives.
                callback.bind(this, timeout);
                if (callback.playerApi != null) {
                    return callback.playerApi;
                }
                if (callback.error != null) {
                    throw callback.error;
                }
                // Reached when neither callback fired before the timeout ran out.
                throw new NotActiveException("service not available");
            }

        }

        static public class PlayerApiServiceConnection implements ServiceConnection {
            public ILogger logger = AppContext.getInstance().getLogger();
            public Context clientContext;
            public OnPlayerApiReady readyHandler;

            public PlayerApiServiceConnection(Context clientContext, OnPlayerApiReady readyHandler) {
                this.clientContext = clientContext;
                this.readyHandler = readyHandler;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logger.trace(this, "disconnected");
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    logger.debug(this, "connected");
                    // asInterface returns the stub itself when the binder is local and a Proxy
                    // otherwise; the wrapper hides this difference behind IPlayerApi.
                    this.readyHandler.onReady(new PlayerApiServiceA_ClientWrapper(PlayerApiServiceA.Stub.asInterface(service)));
                }
                catch (Throwable t) {
                    this.readyHandler.onError(t);
                }
            }

        }

        /**
         * Turns the callback interface into a blocking call. bind holds this object's monitor
         * while it starts the binding and waits. onReady and onError take the same monitor to
         * store their result and wake the waiter.
         */
        static public class AsyncOnPlayerApiReady implements OnPlayerApiReady {

            public IPlayerApi playerApi;

            public Throwable error;

            @Override
            synchronized public void onReady(IPlayerApi playerApi) {
                this.playerApi = playerApi;
                notifyAll();
            }

            @Override
            synchronized public void onError(Throwable error) {
                this.error = error;
                notifyAll();
            }

            synchronized public void bind(PlayerApiServiceClient playerApiServiceClient, long timeout) {
                try {
                    playerApiServiceClient.bind(this);
                    // The check covers callbacks that already ran inside
                    // playerApiServiceClient.bind, as happens in the main process. In that case no
                    // wait starts for a result that is already there.
                    if (playerApi == null && error == null) {
                        wait(timeout);
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt is recorded as the error, and bindAndWait then throws it.
                    error = e;
                }
            }
        }
    }

    public static class PlayerApiServiceA_ClientWrapper implements IPlayerApi {

        public PlayerApiServiceA service;

        public PlayerApiServiceA_ClientWrapper(PlayerApiServiceA service) {
            this.service = service;
        }

        @Override
        public PlayerInfoData getPlayerInfo() {
            try {
                List<String> params = new ArrayList<>();
                service.getPlayerInfo("getPlayerInfo", params);
                // The reply list must hold the fields in the order toListFromFields produced them
                // in the service, or fromListToFields cannot rebuild the object.
                return (PlayerInfoData) new PlayerInfoData().fromListToFields(params);
            }
            catch (Throwable t) {
                // RemoteException and any decoding failure are rethrown unchecked, because
                // IPlayerApi.getPlayerInfo declares no checked exceptions.
                throw new RuntimeException(t);
            }
        }
    }
}
