package com.evbetia.player.platform;

import android.graphics.Typeface;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.view.View;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IHardwareInfo;
import com.evbetia.player.app.report.upload.PlatformS3Client;
import com.evbetia.player.app.report.upload.PlatformS3ClientConf;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.base.font.FontHolder;
import com.evbetia.player.platform.impl.AndroidHardwareInfo;
import com.evbetia.player.platform.impl.text.FormattedTextFactory;
import com.evbetia.player.platform.impl.ui.bridge.PlatformUIImpl;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.UIInovoker;
import com.evbetia.player.platform.impl.ui.widget.WidgetFactory;
import com.evbetia.player.platform.util.S3AndroidClient;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidgetMapper;

import java.io.File;

/**
 * The Android platform: views come from PlatformUIImpl, text from FormattedTextImpl, widgets from
 * the platform WidgetFactory.
 */
public class PlatformImpl implements IPlatform {

    private final IPlatformUI ui = new PlatformUIImpl();
    private final IFormattedText.TextFactory textFactory = new FormattedTextFactory();
    private final IHardwareInfo hardwareInfo = new AndroidHardwareInfo();
    private IWidgetMapper widgetMapper;

    @Override
    public IPlatformUI getUI() {
        return ui;
    }

    @Override
    public IHardwareInfo getHardwareInfo() {
        return hardwareInfo;
    }

    @Override
    public IFormattedText.TextFactory textFactory() {
        return textFactory;
    }

    @Override
    public String getPlatformName() {
        return "android";
    }

    /**
     * Milliseconds since boot, not counting deep sleep.
     */
    @Override
    public long getUptime() {
        return SystemClock.uptimeMillis();
    }

    @Override
    public long getActiveTime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Tags the calling thread's sockets, so traffic statistics tell the callers apart.
     */
    @Override
    public void setThreadTrafficStatsTag(int callerId) {
        TrafficStats.setThreadStatsTag(callerId);
    }

    @Override
    public IUpdateInvoker createUIInvoker(Runnable runner, int interval, boolean runOnStart) {
        return new UIInovoker(runner, interval, runOnStart);
    }

    @Override
    public IUpdateInvoker createUIInvoker(Runnable runner) {
        return new UIInovoker(runner);
    }

    @Override
    public synchronized IWidgetMapper getWidgetMapper() {
        if (widgetMapper == null) {
            widgetMapper = new WidgetFactory();
        }
        return widgetMapper;
    }

    /**
     * Returns the Typeface of the file, or null when it can't be read. Weight and slant are those
     * of the font file.
     */
    @Override
    public Object loadFontFile(File file, String fontFamily, boolean italic, boolean bold) {
        try {
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            AppContext.logger().error(this, "can't load font " + fontFamily + " from " + file, e);
            return null;
        }
    }

    @Override
    public PlatformS3Client createS3Client(PlatformS3ClientConf conf) {
        return new S3AndroidClient(conf);
    }

    /**
     * The Android view behind a platform view; null for null.
     */
    public static View convertView(IView view) {
        return view != null ? ((ViewBridge) view).getView() : null;
    }

    /**
     * The Typeface a font holder has loaded, or null.
     */
    public static Typeface getTypeface(FontHolder holder) {
        return holder != null ? (Typeface) holder.getTypeface() : null;
    }
}
