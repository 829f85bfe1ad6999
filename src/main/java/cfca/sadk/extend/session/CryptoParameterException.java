/*
 * Marks a bad argument to a device operation, as distinct from other CryptoException failures.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备操作参数异常
 */
public class CryptoParameterException extends CryptoException {

    private static final long serialVersionUID = 1L;

    public CryptoParameterException(String message) {
        super(message);
    }
}
