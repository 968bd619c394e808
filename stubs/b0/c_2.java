// Replacement for the app's crash handler base, which the program extends by its obfuscated name b0.c_2: logs, then hands on.
package b0;

import org.apache.log4j.Logger;

/**
 * Logs an uncaught exception and passes it to the handler that was installed before.
 */
public class c_2 implements Thread.UncaughtExceptionHandler {

    private static Logger logger = Logger.getLogger(c_2.class);

    private final Thread.UncaughtExceptionHandler previousHandler;

    public c_2(Thread.UncaughtExceptionHandler previousHandler) {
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
