// Stand-in for the application server's logging API: hands each message on to java.util.logging.
package org.ow2.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger of one class.
 */
public class Log {
    /**
     * The java.util.logging logger that takes the messages.
     */
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void debug(Object message) {
        log(Level.FINE, message, null);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARNING, message, t);
    }

    /**
     * Logs under the logger's own name, rather than this class as the source.
     */
    private void log(Level level, Object message, Throwable t) {
        logger.logp(level, logger.getName(), null, String.valueOf(message), t);
    }
}
