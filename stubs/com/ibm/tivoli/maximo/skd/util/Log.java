/* Stand-in for the host platform's scheduler: its log, with "{}" markers filled from the arguments. */
package com.ibm.tivoli.maximo.skd.util;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class Log {
    private static final MXLogger LOG = MXLoggerFactory.getLogger("scheduler");

    public static void debug(String message, Object... args) {
        if (LOG.isDebugEnabled()) {
            for (Object a : args) {
                message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
            }
            LOG.debug(message);
        }
    }

    public static void error(String message, Throwable t) {
        LOG.error(message, t);
    }
}
