/*
 * Reports a message to a logger and, when asked, to the user through a MessageShow callback. Each
 * public field is a LevelMessageDisplay bound to one severity. Its show and showIf overloads fill
 * in the default owner and source and all end in one showMessage call. That call always logs,
 * then, if output is enabled, picks a text colour and calls the callback.
 */
package com.evbetia.player.app.log;

import org.apache.commons.lang3.StringUtils;

public class MessageDisplay<T> {
    private final ILogger logger;
    private final MessageShow doShow;
    private final T defaultOwner;
    private final Object defaultSource;
    public final LevelMessageDisplay error = new LevelMessageDisplay(ILogger.LogLevel.error);
    public final LevelMessageDisplay warn = new LevelMessageDisplay(ILogger.LogLevel.warn);
    public final LevelMessageDisplay info = new LevelMessageDisplay(ILogger.LogLevel.info);
    public final LevelMessageDisplay debug = new LevelMessageDisplay(ILogger.LogLevel.debug);
    /**
     * Logs at info like the info field but is shown with its own text colour instead of 0.
     */
    public final LevelMessageDisplay success = new LevelMessageDisplay(ILogger.LogLevel.info, 0xff00ff00);

    public MessageDisplay(ILogger logger, MessageShow<T> doShow, T defaultOwner, Object defaultSource) {
        this.logger = logger;
        this.doShow = doShow;
        this.defaultOwner = defaultOwner;
        this.defaultSource = defaultSource;
    }

    public class LevelMessageDisplay {
        final ILogger.LogLevel logLevel;
        /**
         * 0 for every field except success; used as the colour only for levels below warn.
         */
        final int textColor;

        public LevelMessageDisplay(ILogger.LogLevel logLevel) {
            this(logLevel, 0);
        }

        public LevelMessageDisplay(ILogger.LogLevel logLevel, int textColor) {
            this.logLevel = logLevel;
            this.textColor = textColor;
        }

        public void show(String message) {
            show(defaultSource, message, null);
        }

        public void show(Throwable t) {
            // The empty message is replaced by the throwable's message when shown.
            show(defaultSource, "", t);
        }

        public void show(String message, Throwable t) {
            show(defaultSource, message, t);
        }

        public void show(Object source, String message) {
            show(source, message, null);
        }

        public void show(Object source, String message, Throwable t) {
            showMessage(defaultOwner, source, message, t);
        }

        public void showMessage(T owner, Object source, String message, Throwable t) {
            showMessage(owner, source, message, t, true);
        }

        public void showIf(String message, boolean doOutput) {
            showIf(defaultSource, message, null, doOutput);
        }

        public void showIf(Throwable t, boolean doOutput) {
            showIf(defaultSource, "", t, doOutput);
        }

        public void showIf(String message, Throwable t, boolean doOutput) {
            showIf(defaultSource, message, t, doOutput);
        }

        public void showIf(Object source, String message, boolean doOutput) {
            showIf(source, message, null, doOutput);
        }

        /**
         * With doOutput false, the message is only logged.
         */
        public void showIf(Object source, String message, Throwable t, boolean doOutput) {
            showMessage(defaultOwner, source, message, t, doOutput);
        }

        public void showMessage(T owner, Object source, String message, Throwable t, boolean doOutput) {
            logger.log(source, message, t, logLevel);

            if (doOutput) {
                // StringUtils.isEmpty treats null and "" alike, so either one is replaced by the
                // throwable's message; the log call above still got the original text.
                if (StringUtils.isEmpty(message) && t != null)
                    message = t.getMessage();

                // warnings are shown orange, more severe levels red
                int color = textColor;
                // error (ordinal 4) and wtf (5) are above warn (3) and get red, warn gets orange,
                // and info or debug keep textColor.
                if (logLevel.ordinal() >= ILogger.LogLevel.warn.ordinal())
                    color = ILogger.LogLevel.warn.ordinal() < logLevel.ordinal() ? 0xffff0000 : 0xfffb9101;

                doShow.show(owner, message, color);
            }
        }
    }

    public interface MessageShow<T> {
        void show(T owner, String message, int textColor);
    }
}
