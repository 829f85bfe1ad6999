/*
 * Stand-in for the SADK's cfca.sadk.algorithm.common.PKIException (the SADK itself is not
 * available here): the checked exception of the SADK's public API.
 */
package cfca.sadk.algorithm.common;

public class PKIException extends Exception {

    private static final long serialVersionUID = 1L;

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String message, Throwable cause) {
        super(message, cause);
    }
}
