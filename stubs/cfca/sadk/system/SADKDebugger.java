/*
 * Stand-in for the SADK's cfca.sadk.system.SADKDebugger. The SADK's debug tracing is not
 * reproduced: logging goes through SLF4J (LoggerManager), whose level is set by its binding.
 */
package cfca.sadk.system;

public final class SADKDebugger {

    private SADKDebugger() {
    }

    public static void setDebugger() {
        // nothing to set up: SLF4J is configured by its binding
    }
}
