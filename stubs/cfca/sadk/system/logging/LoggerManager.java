/*
 * Stand-in for the SADK's cfca.sadk.system.logging.LoggerManager: the SADK's three loggers, handed
 * on to SLF4J.
 */
package cfca.sadk.system.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggerManager {

    public static final Logger systemLogger = LoggerFactory.getLogger("cfca.sadk.system");

    public static final Logger exceptionLogger = LoggerFactory.getLogger("cfca.sadk.exception");

    public static final Logger timeoutLogger = LoggerFactory.getLogger("cfca.sadk.timeout");

    private LoggerManager() {
    }
}
