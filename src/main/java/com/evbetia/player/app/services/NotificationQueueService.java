/*
 * Keeps named in-memory queues of strings inside a service and lets other code add to them or
 * drain them. Callers use the static client returned by getRuntimeClient. When the service
 * instance exists and the caller's context is that instance's application context, the client
 * calls push, clearAndPush or popAll directly. Otherwise writes are packed into an intent carrying
 * an action, queueName and value, and onStartCommand applies them. Reads never go through an
 * intent, so they return an empty list until the service exists in the caller's process. Every
 * queue operation locks the shared static map.
 */
package com.evbetia.player.app.services;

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

    /**
     * A single stateless client is shared by all callers; it holds no queue data itself, because
     * the values live in the service's static map.
     */
    private static INotificationQueueServiceClient serviceRuntimeClient = new NotificationQueueServiceClient();

    public static INotificationQueueServiceClient getRuntimeClient(){
        return serviceRuntimeClient;
    }
    private static final String NOTIFICATION_QUEUE_PUSH = "NOTIFICATION_QUEUE_PUSH";
    private static final String NOTIFICATION_QUEUE_SET = "NOTIFICATION_QUEUE_SET";

    /**
     * Queue name used by the pushGuiNotification and popGuiNotifications shortcuts.
     */
    private static final String GUI_NOTIFICATION_QUEUE = "guiNotification";

    public interface INotificationQueueServiceClient {
        void start(Context context);
        List<String> popAllNotifications(Context applicationContext, String notificationQueue);
        void pushNotification(Context applicationContext, String notificationQueue, String value);
        void setNotification(Context context, String queueName, String value);
        void pushNotifications(Context applicationContext, String notificationQueue, List<String> values);
        void pushGuiNotification(Context applicationContext, String value);
        List<String> popGuiNotifications(Context applicationContext);
    }

    public static class NotificationQueueServiceClient implements INotificationQueueServiceClient {
        public final void startSrv(Context context, Intent intent) {
            AndroidAppContext.startService(context, intent);
        }

        @Override
        public void pushGuiNotification(Context applicationContext, String value) {
            pushNotification(applicationContext, GUI_NOTIFICATION_QUEUE, value);
        }

        @Override
        public void pushNotification(Context context, String queueName, String value) {
            // This is a reference comparison. The direct path is taken only when the caller passes
            // exactly the service's application context object. An Activity context, or a caller
            // in a process without the service, falls back to the intent path.
            if (NotificationQueueService.instance != null && context == NotificationQueueService.instance.getApplicationContext()) {
                NotificationQueueService.instance.push(queueName, value);
            }
            else {
                Intent intent = new Intent(context, NotificationQueueService.class);
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue=" + queueName + ", value=" + value);
                }
                // The action tells onStartCommand to append. setNotification sends
                // NOTIFICATION_QUEUE_SET instead, which replaces the queue contents.
                intent.setAction(NOTIFICATION_QUEUE_PUSH);
                intent.putExtra("queueName", queueName);
                intent.putExtra("value", value);
                startSrv(context, intent);
            }
        }

        @Override
        public void setNotification(Context context, String queueName, String value) {
            if (NotificationQueueService.instance != null && context == NotificationQueueService.instance.getApplicationContext()) {
                // Replaces whatever the queue held: after pushing "a" and "b" and then setting
                // "x", popAll returns only [x].
                NotificationQueueService.instance.clearAndPush(queueName, value);
            }
            else {
                Intent intent = new Intent(context, NotificationQueueService.class);
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger().trace(NotificationQueueService.class, "sending push notification queue=" + queueName + ", value=" + value);
                }
                intent.setAction(NOTIFICATION_QUEUE_SET);
                intent.putExtra("queueName", queueName);
                intent.putExtra("value", value);
                startSrv(context, intent);
            }
        }

        @Override
        public void pushNotifications(Context context, String queueName, List<String> values) {
            throw new RuntimeException("TBD, not implemented yet");
        }

        public List<String> popGuiNotifications(Context context) {
            return popAllNotifications(context, GUI_NOTIFICATION_QUEUE);
        }

        @Override
        public List<String> popAllNotifications(Context applicationContext, String queueName){
            // There is no intent fallback here, because a result can only be handed back by a
            // direct call. Without a matching instance the caller gets an empty list and any
            // queued values stay where they are.
            if (NotificationQueueService.instance != null && NotificationQueueService.instance.getApplicationContext() == applicationContext) {
                return NotificationQueueService.instance.popAll(queueName);
            }
            else {
                return Collections.emptyList();
            }
        }

        @Override
        public void start(Context context) {
            Intent intent = new Intent(context, NotificationQueueService.class);
            intent.setAction("start");
            startSrv(context, intent);
        }

    }

    /**
     * Assigned only in the constructor when the system creates the service. It is volatile so that
     * client calls on other threads see it once it is set.
     */
    static volatile NotificationQueueService instance = null;



    static final String serviceTag = NotificationQueueService.class.getName();
    final static int serviceIcon = R.drawable.logrecord;
    final static int serviceId = IApplicationServices.NotificationQueueService_id;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so only a non-null
        // intent is inspected. The "start" action from start(), like any other unknown action,
        // only brings the service up and falls through.
        if (intent != null) {
            String action = intent.getAction();


            if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                AppContext.logger().trace(NotificationQueueService.class, "Received " + action);
            }

            if (NOTIFICATION_QUEUE_PUSH.equals(action) || NOTIFICATION_QUEUE_SET.equals(action)) {
                String queueName = intent.getExtras().getString("queueName");
                String value = intent.getExtras().getString("value");
                if (AppContext.logger().isTrace(NotificationQueueService.class)) {
                    AppContext.logger().trace(NotificationQueueService.class, "received " + action + " request queue=" + queueName + ", value=" + value);
                }
                if (NOTIFICATION_QUEUE_PUSH.equals(action)) {
                    push(queueName, value);
                } else {
                    clearAndPush(queueName, value);
                }
            }
        }
        return START_STICKY;
    }

    private synchronized void startForeground(String text) {
        Notification notification = AndroidAppContext.buildNotification(getApplicationContext(), serviceIcon, "Signage Notifications", text, false);
        startForeground(serviceId, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AppContext.logger().debug(this, "onCreate, starting");
            // When AndroidAppContext.isSdk26Plus() reports true, the service is put in the
            // foreground under serviceId with an empty notification text.
            if (AndroidAppContext.isSdk26Plus()) {
                startForeground("");
            }
        }
        catch (Throwable e) {
            // Failures here are only logged, so onCreate still returns normally.
            AppContext.logger().wtf(this, "error starting service", e);
        }

    }

    public NotificationQueueService() {
        instance = this;
    }


    /**
     * Static, so queued values belong to the process rather than to one service object. It is also
     * the lock for every queue operation, because HashMap and LinkedList are not thread-safe and
     * the client may call from any thread.
     */
    static Map<String, LinkedList<String>> queues = new HashMap<>(2);

    private void push(String queueName, String value) {
        synchronized(queues) {
            // A queue is created on the first push for its name. Order is FIFO, so pushing "a"
            // then "b" later pops as [a, b].
            LinkedList<String> queue = queues.get(queueName);
            if (queue == null) {
                queue = new LinkedList<>();
                queues.put(queueName, queue);
            }
            queue.add(value);
        }
    }


    private void clearAndPush(String queueName, String value) {
        synchronized(queues) {
            LinkedList<String> queue = queues.get(queueName);
            if (queue == null) {
                queue = new LinkedList<>();
                queues.put(queueName, queue);
            }
            queue.clear();
            queue.add(value);
        }
    }



    private List<String> popAll(String queueName) {
        synchronized(queues) {
            // Removes the whole list from the map and hands that list to the caller. A second
            // popAll on the same name therefore returns an empty list until something is pushed
            // again.
            List<String> queue = queues.remove(queueName);
            return queue != null ? queue : Collections.emptyList();
        }
    }

    private String pop(String queueName) {
        synchronized(queues) {
            // Returns null when no queue exists for the name. If the queue exists but is empty,
            // removeFirst throws NoSuchElementException.
            LinkedList<String> queue = queues.get(queueName);
            if (queue == null) {
                return null;
            }
            return queue.removeFirst();
        }
    }




    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {

    }

}
