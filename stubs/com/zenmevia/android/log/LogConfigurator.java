// Replacement for the app's logging set-up helper: log4j to logcat.
package com.zenmevia.android.log;

import android.content.Context;
import android.util.Log;

import java.util.logging.Level;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class LogConfigurator {

    /**
     * Configures log4j anew: the root logger at the given level, written to logcat under tag when
     * logcat is set. May be called again to change the level.
     */
    public static void configure(Context context, String tag, boolean logcat, Level level) {
        Logger root = Logger.getRootLogger();
        root.removeAllAppenders();
        root.setLevel(toLog4jLevel(level));
        if (logcat) {
            root.addAppender(new LogcatAppender(tag));
        }
    }

    /**
     * Closes all appenders.
     */
    public static void shutdown() {
        LogManager.shutdown();
    }

    private static org.apache.log4j.Level toLog4jLevel(Level level) {
        int value = level.intValue();
        if (value == Level.OFF.intValue()) {
            return org.apache.log4j.Level.OFF;
        } else if (value >= Level.SEVERE.intValue()) {
            return org.apache.log4j.Level.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return org.apache.log4j.Level.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return org.apache.log4j.Level.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return org.apache.log4j.Level.DEBUG;
        } else if (value >= Level.FINEST.intValue()) {
            return org.apache.log4j.Level.TRACE;
        }
        return org.apache.log4j.Level.ALL;
    }

    private static class LogcatAppender extends AppenderSkeleton {

        private final String tag;

        LogcatAppender(String tag) {
            this.tag = tag;
        }

        @Override
        protected void append(LoggingEvent event) {
            int level = event.getLevel().toInt();
            int priority;
            if (level >= org.apache.log4j.Level.ERROR_INT) {
                priority = Log.ERROR;
            } else if (level >= org.apache.log4j.Level.WARN_INT) {
                priority = Log.WARN;
            } else if (level >= org.apache.log4j.Level.INFO_INT) {
                priority = Log.INFO;
            } else if (level >= org.apache.log4j.Level.DEBUG_INT) {
                priority = Log.DEBUG;
            } else {
                priority = Log.VERBOSE;
            }
            String name = event.getLoggerName();
            String message = name.substring(name.lastIndexOf('.') + 1) + ": " + event.getRenderedMessage();
            if (event.getThrowableInformation() != null) {
                message += "\n" + Log.getStackTraceString(event.getThrowableInformation().getThrowable());
            }
            Log.println(priority, tag, message);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    }
}
