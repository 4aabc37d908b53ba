/*
 * Restarts the viewer process on a schedule read from the shared store. start() sets a one-shot
 * executor task for the next restart time. When it fires, enqueueRestart() posts a graceful
 * restart to the main-thread handler and a forced kill to the executor, then listens to the
 * presenter so a playlist or item finish can restart sooner. Every path ends in a RestartInvoker
 * that calls killAndRestartActivityProcess, whose first step, cancel(), drops all other pending
 * work so only one restart runs. isCancelled is read and written under this object's monitor, and
 * start() must run first because it creates the handler and the executor.
 */
package com.evbetia.player.app.activity.viewer;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.util.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/*
 handles both forced restart requests and scheduled restart
 */
public
class ViewerRestartScheduler extends Loggable implements ScreenPresenter.OnPlaylistFinishListener
{
    /**
     * Extra wait, in milliseconds, between the scheduled restart time and the fallback restarts;
     * read once from the shared store in start().
     */
    long restartForceDelay;

    /**
     * Source of playlist and item finish callbacks; cancel() sets it to null, so it must not be
     * used after cancellation.
     */
    ScreenPlayerPresenter playerPresenter;

    /**
     * Captured by killAndRestartActivityProcess before cancel() clears it, because the static
     * restart still needs the activity.
     */
    ViewerActivity viewerActivity;

    IAndroidAppContext appContext;

    /**
     * Bound to the activity's main looper, so every invoker posted through it runs on the UI
     * thread and takes the full-cleanup branch of the static restart.
     */
    Handler handler;

    /**
     * Single-thread executor from the update manager that runs the first attempt and the forced
     * kill off the UI thread; cancel() detaches it and shuts it down.
     */
    ScheduledExecutorService executor;

    /**
     * When true, an item finish triggers the restart and playlist finishes are ignored; when
     * false, the reverse.
     */
    boolean isRestartOnItem;

    /**
     * Once true it is never reset: start() refuses to run, queueRestart posts nothing and every
     * pending invoker becomes a no-op.
     */
    boolean isCancelled = false;

    public
    ViewerRestartScheduler ( ScreenPlayerPresenter presenter, ViewerActivity activity )
    {
        appContext = activity.getAppContext();
        // Validate.notNull throws a NullPointerException for a missing dependency before anything
        // is scheduled.
        Validate.notNull( appContext );
        Validate.notNull( presenter );
        Validate.notNull( activity );
        playerPresenter = presenter;
        viewerActivity  = activity;
    }

    /*
     schedules the next restart.
     */
    public
    void start ()
    {
        // A cancelled scheduler cannot be started again; Validate.isTrue throws
        // IllegalArgumentException here, so a new instance is needed.
        Validate.isTrue( !isCancelled, "restarter is cancelled" );

        handler = new Handler( viewerActivity.getMainLooper() );
        // The handler and executor are created here rather than in the constructor, so a scheduler
        // that is never started holds no thread.
        executor = appContext.getUpdateManager().createSingleThreadExecutor( "GuardRestarter", 6 );

        // schedule the restart
        SharedStore sharedStore = appContext.getSharedStore();
        // Both settings are read once, so later changes in the shared store do not affect a
        // restart that is already scheduled.
        isRestartOnItem = sharedStore.isScheduleRestartOnItem();
        restartForceDelay = sharedStore.getScheduleRestartForceDelay();

        // The first attempt's delay is this time minus now; for example, a next time of 02:00:00
        // with now at 01:59:30 gives 30000 ms. A time already past gives a negative delay, which
        // the executor treats as run at once.
        Calendar nextTime = sharedStore.getNextRestartScheduleTime();


        if ( isLogDebug() )
        {
            SimpleDateFormat sdf = new SimpleDateFormat( "d MMM yyyy HH:mm:ss", Locale.getDefault() );

            logDebug(
                    "setting restart schedule at " + sdf.format( nextTime.getTime() ) + ", " +
                            "onitem=" + isRestartOnItem + ", " +
                            "force delay=" + restartForceDelay
            );
        }

        // schedule restart first attempt
        executor.schedule( this::enqueueRestart, nextTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis(), TimeUnit.MILLISECONDS );
    }

    /*
      cancels the scheduler and returns true if the operation successfully performed.
     */
    synchronized
    public boolean cancel()
    {
        // The prior state is kept so the return value shows whether this call did the cancelling;
        // a second call returns false and changes nothing.
        boolean wasCancelled = isCancelled;
        if ( ! isCancelled )
        {
            isCancelled = true;

            // Stops finish callbacks from queueing new restarts after teardown.
            playerPresenter.removeOnFinishListener( this );

            if ( executor != null )
            {
                if ( appContext.getUpdateManager() != null )
                {
                    // The executor is detached from the update manager before shutdown so the
                    // manager no longer tracks it.
                    appContext.getUpdateManager().detachExecutor( executor );
                }
                // shutdownNow drops a pending first attempt or forced kill that has not started
                // yet.
                executor.shutdownNow();
                executor = null;
            }

            if ( handler != null )
            {
                // A null token removes every posted invoker, including delayed graceful restarts.
                handler.removeCallbacksAndMessages( null );
                handler = null;
            }

            // Clearing the references lets the activity be collected, which is why every path
            // checks isCancelled before using these fields.
            playerPresenter = null;
            executor = null;
            viewerActivity = null;
            appContext = null;
        }
        return ! wasCancelled;
    }

    synchronized public
    void enqueueRestart()
    {
        if ( ! isCancelled )
        {
            // With a 30000 ms force delay, the graceful invoker fires on the main thread at 31000
            // ms and the forced one on the executor at 40000 ms. Whichever runs first cancels the
            // scheduler, so the other only logs cancelled.
            boolean isGraceful = true;

            // enqueue graceful restart after the force delay plus one second if the presenter does not call restart itself
            queueRestart( "scheduled restart (forced - playlist did not finish)", isGraceful, restartForceDelay + 1000 );

            // listen to schedule events in case they happen just before restart performed forcibly (graceful = false)
            playerPresenter.addOnFinishListener( this );

            // enqueue kill if regular restart did not come to the moment of restart, perform raw restart after some time
            executor.schedule(
                    new RestartInvoker( this, !isGraceful, "scheduled restart forced kill - regular restart did not perform" ), restartForceDelay + 10000, TimeUnit.MILLISECONDS
            );
        }
    }

    /*
     schedule restart if need
     */
    @Override
    public
    boolean onPlaylistFinish ( ScreenPresenter sp )
    {
        // Playlist mode: a finished playlist posts an immediate graceful restart and returns
        // false. Item mode returns true and waits for onPlaylistItemFinish instead.
        if ( ! isRestartOnItem )
        {
            // perform playlist finish handling if not restart on item
            // enqueue graceful restart
            queueRestart( "scheduled restart on playlist finish", true, 0 );

            return false;
        }
        else
        {
            // ничего не делаем, ждем завершения каждого контента, игнорируем завершение плейлиста
            return true;
        }
    }

    /*
      schedule restart if need
    */
    @Override
    public
    boolean onPlaylistItemFinish ( ScreenPresenter sp )
    {
        // Item mode: each finished item posts an immediate graceful restart and returns false.
        // Playlist mode returns true and leaves the work to onPlaylistFinish.
        if ( isRestartOnItem )
        {
            // enqueue graceful restart
            queueRestart( "scheduled restart on item finish", true, 0 );
            return false;
        }
        else
        {
            // ничего не делаем, ждем завершения всего плейлиста, не реагируя на завершение конента
            return true;
        }
    }

    /*
      enqueues restart timer for the specified delay.
     */
    synchronized
    public
    void queueRestart( String reason, boolean isGraceful, long delay )
    {
        if ( isLogDebug() )
        {
            logDebug( "queueRestart " + ( delay > 0 ? "after " + delay + " ms" : "now" ) + ", reason: " + reason );
        }

        // Checked under the monitor so nothing is posted once cancel() has set the handler to
        // null.
        if ( ! isCancelled )
        {
            // A delay of zero or less is posted at once; a positive delay uses postDelayed. Both
            // run on the main looper.
            RestartInvoker invoker = new RestartInvoker( this, isGraceful, reason );

            // launch restart with specified force
            if ( delay <= 0 )
            {
                // restart immediately
                handler.post( invoker );
            }
            else
            {
                handler.postDelayed( invoker, delay );
            }
        }
        else
        {
            logDebug( "performRestart: cancelled" );
        }
    }

    synchronized public
    void killAndRestartActivityProcess ( boolean isGraceful )
    {
        // Copies are taken first because cancel() below sets these fields to null.
        ViewerActivity activity = viewerActivity;
        IAndroidAppContext appContext = this.appContext;

        // cancel() returns false when another path has already cancelled, so among the graceful,
        // forced and finish-triggered invokers only the first one reaches the static restart.
        boolean wasCancelled = ! cancel();
        if ( wasCancelled )
        {
            logDebug( "killAndRestartActivityProcess: the restart was cancelled, skip" );
            return;
        }

        killAndRestartActivityProcess( activity, appContext, isGraceful );
    }

    /*
      restarts an activity together with the entire process.
    */
    synchronized public static
    void killAndRestartActivityProcess ( ViewerActivity viewerActivity, IAndroidAppContext appContext, boolean isGraceful )
    {
        // Static and locked on the class, so the teardown below is serialised across all callers;
        // it uses only its arguments, never scheduler fields.
        ObjectLogger logger = new ObjectLogger( appContext.getLogger(), ViewerRestartScheduler.class );

        // terminate services before process kill
        try
        {
            logger.info( "killAndRestartActivityProcess" );

            // Invokers posted through the handler arrive here on the main thread and get the full
            // guard stop and screen teardown. The forced invoker runs on the executor thread,
            // where only the guard monitor is stopped and no screen objects are touched.
            boolean isUIThread = Thread.currentThread() == Looper.getMainLooper().getThread();

            if ( isUIThread )
            {
                viewerActivity.getViewerGuard().stop();
                viewerActivity.destroyScreen( true, "killAndRestartActivityProcess" );
            }
            else
            {
                appContext
                        .getApplicationServices()
                        .getGuardMonitor()
                        .guardMonitorStop( viewerActivity.getApplicationContext() );
                logger.info( "killAndRestartActivityProcess: not a UI thread, performing service cleanup only" );
            }

            // Runs in both branches; any failure in this block is printed and ignored so that the
            // process kill below still happens.
            appContext.shutdownAllServices();
        }
        catch ( Throwable e )
        {
            SystemUtil.printStackTrace( System.err, "error terminating services before process restart", e );
        }

        logger.info( "invoke terminate and restart of current process with pid pid=" + Process.myPid() );

        // The kill runs on a new Timer thread 100 ms later, so the caller, possibly the main
        // thread, returns and is not blocked by the waits below.
        new Timer().schedule( new TimerTask()
        {
            @Override
            public
            void run ()
            {
                try
                {
                    boolean released;

                    // release video player resources, important
                    try
                    {
                        // Waits up to 5000 ms; a timeout or exception is logged and the kill goes
                        // ahead anyway.
                        released = VideoPlayerView.waitForRelease( 5000 );
                    }
                    catch ( Exception e )
                    {
                        logger.warn( "error waiting for video resources release " + e );

                        released = false;
                    }

                    if ( ! released )
                    {
                        logger.warn( "some resources can not be cleaned up" );
                    }

                    // The relaunch is requested with a 2000 argument before the kill, so the
                    // request exists when the process dies. The logger then gets up to 1000 ms to
                    // flush, and a failed flush is ignored.
                    logger.info( "killing process " + Process.myPid() );

                    // kill self will start activity also
                    App.requestFastStart( viewerActivity.getApplicationContext(), 2000 );

                    try
                    {
                        AppContext.logger().forceFlush().get( 1000, TimeUnit.MILLISECONDS );
                    }
                    catch ( Throwable e )
                    {
                        // ignore
                    }

                    Process.killProcess( Process.myPid() );
                }
                catch ( Throwable e )
                {
                    SystemUtil.printStackTrace( System.err, "error terminating process", e );
                }
            }
        }, 100 );
    }

    /**
     * Runnable for one restart attempt: it locks the scheduler and checks isCancelled before
     * calling killAndRestartActivityProcess, so an invoker still queued after cancellation does
     * nothing.
     */
    public static class RestartInvoker implements Runnable
    {
        public
        RestartInvoker ( ViewerRestartScheduler ref, boolean isGraceful, String reason )
        {
            restarter = ref;
            restartReason = reason;
            graceful = isGraceful;
        }

        /**
         * Set to null after the first run, so running the same invoker again does nothing.
         */
        public ViewerRestartScheduler restarter;

        public String restartReason;

        /**
         * Passed unchanged to killAndRestartActivityProcess.
         */
        public boolean graceful;

        @Override
        public
        void run ()
        {
            ViewerRestartScheduler ref = restarter;
            if ( ref != null )
            {
                // Holding the scheduler's lock makes the cancelled check and the restart a single
                // step with respect to cancel() and queueRestart().
                synchronized ( ref )
                {
                    if ( ! ref.isCancelled )
                    {
                        AppContext.logger().debug( "RestartInvoker", "restarting (" + restartReason + ")" );
                        ref.killAndRestartActivityProcess( graceful );
                    }
                    else
                    {
                        AppContext.logger().debug( "RestartInvoker", "cancelled" );
                    }
                }
            }

            restarter = null;
        }
    }
}
