/*
 * Formats byte arrays and stream sizes for log lines. Hex dumps are capped at 4096 bytes and
 * prefixed with the full length in brackets, and the length helpers give -1 for null instead of
 * throwing.
 */
package cfca.sadk.extend.session.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * 数据日志输出工具类
 */
public final class DataHelper {

    /** 日志中最多输出的数据字节数 */
    private static final int DUMP_LIMIT = 4096;

    private DataHelper() {
    }

    /**
     * @param data 数据
     * @return 数据长度及至多前4K字节的十六进制文本
     */
    public static String dump4KPartData(byte[] data) {
        if (data == null) {
            return "null";
        }
        int length = Math.min(data.length, DUMP_LIMIT);
        // For 5000 bytes the result is "[5000]", then 8192 hex digits, then "...". For bytes 01 AB
        // FF it is "[3]01abff".
        return "[" + data.length + "]" + toHexString(data, 0, length) + (length < data.length ? "..." : "");
    }

    /**
     * @param data 数据
     * @return 数据长度，null时为-1
     */
    public static int dataLength(byte[] data) {
        return data == null ? -1 : data.length;
    }

    /**
     * 不消耗数据流，返回可读取的字节数
     *
     * @param stream 数据流
     * @return 可读取的字节数，null或读取失败时为-1
     */
    public static int dataLength(InputStream stream) {
        try {
            // available() reads nothing, so the stream stays unconsumed.
            return stream == null ? -1 : stream.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @return data[off, off+len)的十六进制文本
     */
    public static String toHexString(byte[] data, int off, int len) {
        StringBuilder text = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            // The shift sign-extends negative bytes, so masking with 0xf keeps only the high
            // nibble. forDigit yields lowercase letters.
            text.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return text.toString();
    }
}
