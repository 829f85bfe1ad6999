/*
 * Formats numbers for log lines: ints and longs as fixed-width uppercase hex, and byte arrays as
 * an MD5 hex digest that identifies keys without printing them.
 */
package cfca.sadk.extend.session.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 数值日志输出工具类
 */
public final class NumberHelper {

    private NumberHelper() {
    }

    public static String hex(int value) {
        // Negative values print as two's complement, for example -1 gives 0xFFFFFFFF.
        return String.format("0x%08X", value);
    }

    public static String hex(long value) {
        return String.format("0x%016X", value);
    }

    /**
     * @return 数据的MD5十六进制文本，用于在日志中标识密钥而不输出密钥
     */
    public static String md5(byte[] data) {
        if (data == null) {
            return "null";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return DataHelper.toHexString(digest, 0, digest.length);
        } catch (NoSuchAlgorithmException e) {
            // Logging still gets text, "none", rather than an exception.
            return "none";
        }
    }
}
