/*
 * Keeps named in-memory queues of text messages in the static map `queues`. A caller whose context
 * is the very application context of the running service writes to the map directly. Any other
 * caller starts the service with an intent, and `onStartCommand` replays it as `push` or
 * `clearAndPush`. Reading goes only the direct way, so a caller in another context gets an empty
 * list. Every read or write of the map holds the lock on `queues`, which guards both the map and
 * the lists in it.
 */
package com.evbetia.player.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationQueueService extends Service {
    private static final String NOTIFICATION_QUEUE_PUSH = "NOTIFICATION_QUEUE_PUSH";
    private static final String NOTIFICATION_QUEUE_SET = "NOTIFICATION_QUEUE_SET";

    private static final String GUI_NOTIFICATION_QUEUE = "guiNotification";

    static final String serviceTag = NotificationQueueService.class.getName();
    static final int serviceId = IApplicationServices.NotificationQueueService_id;
    static final int serviceIcon = R.drawable.logrecord;
    /**
     * Set by the constructor and read from other threads, so it is volatile. The last service
     * object built is the one the client talks to.
     */
    static volatile NotificationQueueService instance;
    private static INotificationQueueServiceClient serviceRuntimeClient;

    /**
     * Queue name to messages in arrival order. A queue is created on its first write and removed
     * whole by `popAll`.
     */
    static Map<String, LinkedList<String>> queues;

    static {
        queues = new HashMap<>(2);
        // One client object, shared by every caller through `getRuntimeClient`.
        serviceRuntimeClient = new NotificationQueueServiceClient();
    }

    private static class NotificationQueueServiceClient implements INotificationQueueServiceClient {
        private void startSrv(Context ctx, Intent intent) {
            AndroidAppContext.startService(ctx, intent);
        }

        public void pushGuiNotification(Context ctx, String msg) {
            pushNotification(ctx, GUI_NOTIFICATION_QUEUE, msg);
        }

        public void pushNotification(Context ctx, String queueName, String msg) {
            // The context is compared by reference. In the same process, an Activity context still
            // fails this test and takes the intent path, while the application context takes the
            // direct path.
            if (instance != null && ctx == instance.getApplicationContext()) {
                instance.push(queueName, msg);
            } else {
                Intent intent = new Intent(ctx, NotificationQueueService.class);
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger()
                            .trace(NotificationQueueService.class,
                                    "sending push notification queue=" + queueName + ", value=" + msg);
                }
                // The action decides in `onStartCommand` whether the message is appended or
                // replaces the queue.
                intent.setAction(NOTIFICATION_QUEUE_PUSH);
                intent.putExtra("queueName", queueName);
                intent.putExtra("value", msg);

                startSrv(ctx, intent);
            }
        }

        public void setNotification(Context ctx, String queueName, String msg) {
            if (instance != null && ctx == instance.getApplicationContext()) {
                // Replace semantics: afterwards the queue holds exactly this one message.
                instance.clearAndPush(queueName, msg);
            } else {
                Intent intent = new Intent(ctx, NotificationQueueService.class);
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger()
                            .trace(NotificationQueueService.class,
                                    "sending push notification queue=" + queueName + ", value=" + msg);
                }
                intent.setAction(NOTIFICATION_QUEUE_SET);
                intent.putExtra("queueName", queueName);
                intent.putExtra("value", msg);

                startSrv(ctx, intent);
            }
        }

        public void pushNotifications(Context ctx, String queueName, List<String> msgs) {
            throw new RuntimeException("TBD, not implemented yet");
        }

        public List<String> popGuiNotifications(Context ctx) {
            return popAllNotifications(ctx, GUI_NOTIFICATION_QUEUE);
        }

        public List<String> popAllNotifications(Context ctx, String queueName) {
            // An intent cannot carry a result back, so messages are returned only to the direct
            // caller. Any other caller gets an empty list even when messages are waiting.
            return instance != null && (instance.getApplicationContext() == ctx)
                    ? instance.popAll(queueName)
                    : Collections.<String> emptyList();
        }

        public void start(Context ctx) {
            Intent intent = new Intent(ctx, NotificationQueueService.class);
            // `onStartCommand` matches no "start" action, so this intent only creates and starts
            // the service.
            intent.setAction("start");
            startSrv(ctx, intent);
        }
    }

    protected static INotificationQueueServiceClient getRuntimeClient() {
        return serviceRuntimeClient;
    }

    public NotificationQueueService() {
        instance = this;
    }

    private synchronized void startForeground(String bodyText) {
        Notification serviceNotification = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon,
                "Signage Notifications", bodyText, false);
        startForeground(serviceId, serviceNotification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppContext.logger().debug(this, "onCreate, starting");
            // On API 26 and later the service puts itself in the foreground with a notification
            // whose body is empty. If that throws, the failure is logged and the service keeps
            // running.
            if (AndroidAppContext.isSdk26Plus()) {
                startForeground("");
            }
        } catch (Throwable ex) {
            AppContext.logger().wtf(this, "error starting service", ex);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it restarts a sticky service, and then there is
        // nothing to replay.
        if (intent != null) {
            final String action = intent.getAction();
            if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                AppContext.logger().trace(NotificationQueueService.class, "Received " + action);
            }
            if (NOTIFICATION_QUEUE_PUSH.equals(action) || NOTIFICATION_QUEUE_SET.equals(action)) {
                // Both actions come from the client with the extras "queueName" and "value",
                // matching the keys read here.
                String queueName = intent.getExtras().getString("queueName");
                String value = intent.getExtras().getString("value");
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger()
                            .trace(NotificationQueueService.class,
                                    "received " + action + " request queue=" + queueName + ", value=" + value);
                }
                if (NOTIFICATION_QUEUE_PUSH.equals(action)) {
                    push(queueName, value);
                } else {
                    clearAndPush(queueName, value);
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // brings a null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients must reach the service through intents.
        return null;
    }

    private void push(String queueName, String val) {
        LinkedList<String> queue;
        synchronized (queues) {
            queue = queues.get(queueName);
            if (queue == null) {
                queue = new LinkedList<>();
                queues.put(queueName, queue);
            }
            // Appends at the tail, and duplicates are kept. For example, pushing "a" then "a"
            // leaves the list ["a", "a"].
            queue.add(val);
        }
    }

    private void clearAndPush(String queueName, String val) {
        LinkedList<String> queue;
        synchronized (queues) {
            queue = queues.get(queueName);
            if (queue == null) {
                queue = new LinkedList<>();
                queues.put(queueName, queue);
            }
            queue.clear();
            queue.add(val);
        }
    }

    private List<String> popAll(String queueName) {
        List<String> queue;
        synchronized (queues) {
            // The whole list leaves the map, so later pushes start a new list and never reach the
            // one returned. For example, after pushing "x" and "y", the call returns ["x", "y"]
            // and the next pop returns an empty list.
            queue = queues.remove(queueName);
        }
        if (queue == null) {
            queue = Collections.emptyList();
        }
        return queue;
    }

    private String pop(String queueName) {
        String value;
        synchronized (queues) {
            LinkedList<String> queue = queues.get(queueName);
            if (queue != null) {
                value = queue.removeFirst();
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * Callers use the service through this contract, passing their own context to every call.
     */
    public interface INotificationQueueServiceClient {
        void pushGuiNotification(Context ctx, String msg);
        void pushNotification(Context ctx, String queueName, String msg);
        void setNotification(Context ctx, String queueName, String msg);
        void pushNotifications(Context ctx, String queueName, List<String> msgs);
        List<String> popGuiNotifications(Context ctx);
        List<String> popAllNotifications(Context ctx, String queueName);
        void start(Context ctx);
    }
}
