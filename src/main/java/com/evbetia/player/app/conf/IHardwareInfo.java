package com.evbetia.player.app.conf;

import com.evbetia.player.ui.view.IView;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Device facts and screenshots for debug info and monitor reports.
 */
public interface IHardwareInfo {
    Map<String, Object> getMiscParameters(IView view);

    long getTotalMemory();

    long getFreeMemory();

    void writeScreenshot(IView view, OutputStream out) throws IOException;
}
