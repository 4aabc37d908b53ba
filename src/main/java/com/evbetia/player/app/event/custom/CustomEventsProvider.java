package com.evbetia.player.app.event.custom;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.event.EventsHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Custom external events transmitter: another app drops text files into the "custom_events" folder
 * of the player's storage directory, one event name a line. Each run hands the events of every file,
 * oldest name first, to the events handler and deletes the file.
 */
public class CustomEventsProvider implements Runnable {

    public static final String EVENTS_FOLDER = "custom_events";

    private final Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    @Override
    public void run() {
        try {
            File folder = new File(AppContext.getInstance().getStorageDirectory(), EVENTS_FOLDER);
            File[] files = folder.listFiles(File::isFile);
            if (files == null || files.length == 0) {
                return;
            }
            Arrays.sort(files);
            for (File file : files) {
                List<String> events = new ArrayList<>();
                try {
                    for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
                        if (StringUtils.isNotBlank(line)) {
                            events.add(line.trim());
                        }
                    }
                } catch (IOException e) {
                    AppContext.logger().error(this, "Cannot read custom events file " + file, e);
                }
                FileUtils.deleteQuietly(file);
                if (!events.isEmpty()) {
                    AppContext.logger().info(this, "custom events: " + events);
                    eventsHandler.getValue().onEvent(events);
                }
            }
        } catch (Throwable t) {
            AppContext.logger().error(this, "Error while reading custom events", t);
        }
    }
}
