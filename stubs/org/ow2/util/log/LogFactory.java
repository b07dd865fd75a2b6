// Stand-in for the application server's logging API.
package org.ow2.util.log;

import java.util.logging.Logger;

/**
 * Gives the logger of a class.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }
}
