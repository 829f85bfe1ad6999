/*
 * Checked exception for failed card crypto operations, carrying a message and optionally the
 * underlying cause.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备操作异常
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
