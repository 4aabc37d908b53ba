package com.evbetia.player.util.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Funnels CAMERA requests through a single system request: if a request is
 * already in flight, the caller is queued and notified with the same result
 * once the activity delivers the system callback.
 */
public class CameraPermissionRequester {

    public interface Callback {
        void onResult(boolean granted);
    }

    public static final int REQUEST_CODE = 1001;

    /**
     * Callbacks are held weakly, so a caller that is collected before the result arrives is
     * dropped without being notified.
     */
    public static final List<WeakReference<Callback>> pending = new ArrayList<>();
    public static boolean requestInFlight = false;

    /**
     * @return true if already granted (callback will NOT fire).
     *         false if the request has been queued/fired — the callback will
     *         be called once when the user responds, unless it has been
     *         garbage-collected by then.
     */
    public static boolean request(Activity activity, Callback cb) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        pending.add(new WeakReference<>(cb));
        // Only the first caller while no request is pending starts the system request. Later
        // callers just wait in the queue for the same result.
        if (!requestInFlight) {
            requestInFlight = true;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
        }
        return false;
    }

    /**
     * Hook to be called from Activity.onRequestPermissionsResult. Only consumes
     * results for our REQUEST_CODE; other codes are propagated by returning
     * false.
     */
    public static boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return false;
        // A null or empty result array, as when the interaction is cancelled, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Cleared so the next request() after this result starts a new system request.
        requestInFlight = false;
        notifyCallbacks(granted);
        return true;
    }

    public static void notifyCallbacks(boolean granted) {
        Iterator<WeakReference<Callback>> it = pending.iterator();
        while (it.hasNext()) {
            Callback cb = it.next().get();
            // Every entry is removed whether or not its referent survived, so the queue is empty
            // afterwards.
            it.remove();
            if (cb != null) cb.onResult(granted);
        }
    }
}
