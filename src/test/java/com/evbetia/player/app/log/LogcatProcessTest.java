/*
 * Tests LogcatProcess when its log directory cannot be used as given. A plain file in place of the
 * directory stops the recording from starting, yet terminate must still run its finish callback. A
 * directory that does not exist yet is created when recording starts.
 */
package com.evbetia.player.app.log;

import static org.junit.Assert.assertTrue;

import com.evbetia.player.app.conf.AppContext;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatProcessTest {

    @After
    public void endApp() {
        GlobalContext.INSTANCE.stopKoin();
        AppContext.setInstance(null, true);
    }

    @Test
    public void finishListenerRunsWhenLogcatCannotStart() throws Exception {
        // the log directory is a plain file: the recording can't start
        LogcatProcess process = new LogcatProcess(AppContext.getInstance(), File.createTempFile("logs", ".txt"), "t");
        // The recorder thread is taken before start so that the test can wait for it to finish.
        Thread recorder = process.recorderThread;
        process.start();
        // Waits at most five seconds for the failed recording to end before terminating.
        recorder.join(5000);

        CountDownLatch finished = new CountDownLatch(1);
        // Terminating after the recorder has already ended must still count the latch down.
        process.terminate(finished::countDown);
        assertTrue(finished.await(5, TimeUnit.SECONDS));

        // a log directory that is missing at the start is created, not given up on
        File missing = new File(File.createTempFile("logs", "").getPath() + ".d");
        LogcatProcess second = new LogcatProcess(AppContext.getInstance(), missing, "t");
        Thread secondRecorder = second.recorderThread;
        second.start();
        secondRecorder.join(5000);
        assertTrue(missing.isDirectory());
    }
}
