/*
 * Gives shared player code one entry point to the host platform's UI factory, hardware and time
 * readings, text and widget helpers, font loading and S3 clients.
 */
package com.evbetia.player.platform;

import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.report.upload.PlatformS3Client;
import com.evbetia.player.app.report.upload.PlatformS3ClientConf;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

public interface IPlatform {
    IPlatformUI getUI();
    IHardwareInfo getHardwareInfo();
    IFormattedText.TextFactory textFactory();
    String getPlatformName();
    long getUptime();
    long getActiveTime();
    long elapsedRealtime();
    void setThreadTrafficStatsTag(int callerId);

    /**
     * The longer overload takes a repeat interval and whether the runnable fires at once; the
     * shorter one takes only the runnable.
     */
    IUpdateInvoker createUIInvoker(Runnable runner, int interval, boolean runOnStart);
    IUpdateInvoker createUIInvoker(Runnable runner);
    IWidgetMapper getWidgetMapper();

    Object loadFontFile(File file, String fontFamily, boolean italic, boolean bold);

    PlatformS3Client createS3Client(PlatformS3ClientConf conf);
}
