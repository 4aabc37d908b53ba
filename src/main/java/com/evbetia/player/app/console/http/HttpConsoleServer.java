/*
 * Hosts the password-protected HTTP console. The constructor builds a SignageHTTPD around the
 * app's player API client and attaches a thread-pool runner that executes each client connection.
 * start opens the listening port. isAlive is true only while both the server and the pool are
 * running, and terminate stops both and sets them to null. After terminate, a call to start or a
 * second terminate throws NullPointerException, so an instance cannot be restarted.
 */
package com.evbetia.player.app.console.http;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.LoggerTagMessageDecorator;
import com.evbetia.player.app.webserver.NanoHTTPD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class HttpConsoleServer {

    String password;
    String userName;
    int port;
    IAppContext appContext;
    ILogger logger;
    NanoHTTPD server;
    TpAsyncRunner asyncRunner;


    public HttpConsoleServer(IAppContext appContext, int port, String userName, String password) {
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.appContext = appContext;
        logger = new LoggerTagMessageDecorator("http-console", appContext.getLogger());
        IPlayerApiServiceClient playerApi = appContext.getPlayerApi();
        server = new SignageHTTPD(playerApi, port, userName, password);
        asyncRunner = new TpAsyncRunner();
        server.setAsyncRunner(asyncRunner);
    }

    public int getPort() {
        return port;
    }

    public void start() throws IOException {
        server.start();
    }

    public synchronized boolean isAlive() {
        if (server != null && server.isAlive()) {
            if (asyncRunner != null && asyncRunner.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with isAlive so a status check never sees one field cleared and the other not.
     */
    public synchronized void terminate() {
        server.stop();
        asyncRunner.stop();
        server = null;
        asyncRunner = null;
    }


    /**
     * Runs client handlers on at most four daemon threads, with a queue of 100 for waiting
     * connections; once the queue is full, execute rejects further ones under the executor's
     * default abort policy.
     */
    static public class TpAsyncRunner implements NanoHTTPD.AsyncRunner {
        public ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>(100), new BasicThreadFactory.Builder().priority(4).namingPattern("manage-console-httpd-%d").daemon(true).build());

        {
            // Lets even the four core threads exit after 10 seconds idle, so an unused console
            // holds no threads.
            executor.allowCoreThreadTimeOut(true);
        }

        private final List<NanoHTTPD.ClientHandler> running = Collections.synchronizedList(new ArrayList<NanoHTTPD.ClientHandler>());

        @Override
        public void closeAll() {
            // Iterates over a copy, so a removal through closed during the loop does not break the
            // iteration.
            for (NanoHTTPD.ClientHandler clientHandler : new ArrayList<NanoHTTPD.ClientHandler>(running)) {
                clientHandler.close();
            }
        }

        @Override
        public void closed(NanoHTTPD.ClientHandler clientHandler) {
            running.remove(clientHandler);
        }

        public void stop() {
            executor.shutdownNow();
        }

        public boolean isAlive() {
            return !executor.isShutdown();
        }

        @Override
        public void exec(NanoHTTPD.ClientHandler code) {
            // Added before execution so closeAll can reach a handler as soon as it is queued.
            running.add(code);
            executor.execute(code);
        }
    }

}
