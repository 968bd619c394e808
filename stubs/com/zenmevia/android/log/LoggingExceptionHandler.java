// Replacement for the app's crash handler base: logs, then hands on.
package com.zenmevia.android.log;

import org.apache.log4j.Logger;

/**
 * Logs an uncaught exception and passes it to the handler that was installed before.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static Logger logger = Logger.getLogger(LoggingExceptionHandler.class);

    private final Thread.UncaughtExceptionHandler previousHandler;

    public LoggingExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        logger.error("uncaught exception in thread " + thread.getName(), exception);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }
}
