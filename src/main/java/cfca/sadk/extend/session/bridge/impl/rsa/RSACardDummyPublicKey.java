/*
 * Wraps an RSAPublicKey, forwarding its getters, and encodes it once at construction into the
 * card's 1028-byte public key layout. The layout is a 4-byte big-endian bit length, then modulus
 * and exponent, each right-aligned in 512 bytes. The static helpers here are shared with
 * RSACardDummyPrivateKey, which appends more fields after the same header.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.NumberHelper;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA公钥包装：委托给原公钥，并持有密码卡公钥数据格式(1028字节：位长(4)|m(512)|e(512))的编码
 */
public class RSACardDummyPublicKey implements RSAPublicKey {

    private static final long serialVersionUID = 1L;

    /** 密钥数据中位长的字节数 */
    static final int BITS_LENGTH = 4;
    /** 密钥数据中m、e、d的字节数 */
    static final int NUMBER_LENGTH = 512;
    /** 密钥数据中p、q、dp、dq、qinv的字节数 */
    static final int HALF_NUMBER_LENGTH = 256;
    /** 公钥数据长度 */
    static final int PUBLICKEYDATA_LENGTH = BITS_LENGTH + 2 * NUMBER_LENGTH;

    private final RSAPublicKey key;

    /** 模长字节数 */
    final int moduleBytesLength;

    /** 密码卡公钥数据格式的编码 */
    final byte[] jniEncodedBytes;

    /**
     * @param key RSA公钥
     * @throws CryptoParameterException 公钥为空或模长超过4096位
     */
    public RSACardDummyPublicKey(RSAPublicKey key) throws CryptoParameterException {
        if (key == null || key.getModulus() == null) {
            throw new CryptoParameterException("RSACardDummyPublicKey missing publicKey");
        }
        this.key = key;
        BigInteger modulus = key.getModulus();
        this.moduleBytesLength = (modulus.bitLength() + 7) / 8;
        this.jniEncodedBytes = new byte[PUBLICKEYDATA_LENGTH];
        // Offsets: bit length at 0, m at 4 and e at 516, ending at 1028.
        int offset = encodeBits(modulus.bitLength(), jniEncodedBytes);
        offset = encodeNumber(modulus, jniEncodedBytes, offset, NUMBER_LENGTH);
        encodeNumber(key.getPublicExponent(), jniEncodedBytes, offset, NUMBER_LENGTH);
    }

    /**
     * @return 日志用的公钥信息(位长、模的MD5、公钥指数)
     */
    public String dumpPublicKey() {
        return dumpPublicKey(key.getModulus(), key.getPublicExponent());
    }

    static String dumpPublicKey(BigInteger modulus, BigInteger publicExponent) {
        // The MD5 covers BigInteger.toByteArray, which adds a zero sign byte when the top bit is
        // set, so that byte is part of the fingerprint.
        return "RSA[bits=" + modulus.bitLength() + ",modulusMD5=" + NumberHelper.md5(modulus.toByteArray())
                + ",e=" + (publicExponent == null ? "null" : publicExponent.toString(16)) + "]";
    }

    /**
     * 将位长按4字节大端写入密钥数据开头
     *
     * @return 下一个字段的偏移
     */
    static int encodeBits(int bits, byte[] keyData) {
        // Example: 2048 (0x800) is written as 00 00 08 00, and the returned 4 is where the modulus
        // field starts.
        keyData[0] = (byte) (bits >>> 24);
        keyData[1] = (byte) (bits >>> 16);
        keyData[2] = (byte) (bits >>> 8);
        keyData[3] = (byte) bits;
        return BITS_LENGTH;
    }

    /**
     * 将非负整数按大端、右对齐、左补零写入keyData[offset, offset+width)，null按0处理
     *
     * @return 下一个字段的偏移
     * @throws CryptoParameterException 数值为负或超过字段宽度
     */
    static int encodeNumber(BigInteger value, byte[] keyData, int offset, int width) throws CryptoParameterException {
        if (value != null) {
            byte[] bytes = value.toByteArray();
            // toByteArray adds a zero sign byte when the top bit is set. Skipping it lets a full
            // 4096-bit modulus, which toByteArray gives as 513 bytes, fit its 512-byte field.
            int start = (bytes.length > 1 && bytes[0] == 0) ? 1 : 0;
            int length = bytes.length - start;
            if (value.signum() < 0 || length > width) {
                throw new CryptoParameterException("RSACard key number does not fit: bitLength=" + value.bitLength()
                        + ",fieldLength=" + width);
            }
            // Right-aligns into the zero-filled field: 65537 gives bytes 01 00 01, copied to
            // offset + 509 through offset + 511 of a 512-byte field. A null value writes nothing
            // and leaves those zeros in place.
            System.arraycopy(bytes, start, keyData, offset + width - length, length);
        }
        return offset + width;
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
