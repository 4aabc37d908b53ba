package com.evbetia.player.app.log;

import com.evbetia.player.app.conf.IAppContext;

import java.io.File;

/**
 * Records logcat into logDir through one LogcatProcess, tagged with the given file tag.
 */
public class LogcatRecorder {
    final String tag;
    final LogcatProcess process;

    public LogcatRecorder(IAppContext appContext, File logDir, String tag) {
        this.tag = tag;
        logDir.mkdirs();
        this.process = new LogcatProcess(appContext, logDir, tag);
    }

    public void start() {
        process.start();
    }

    public void destroy() {
        process.terminate();
    }

    /**
     * finishListener runs once the record file is closed.
     */
    public void destroy(Runnable finishListener) {
        process.terminate(finishListener);
    }

    public String getTag() {
        return tag;
    }
}
