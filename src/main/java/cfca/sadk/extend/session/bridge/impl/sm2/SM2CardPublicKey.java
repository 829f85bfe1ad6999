/*
 * An SM2 public point that also records a card key index, which is 0 for a key given as bytes.
 * SM2Card takes the card path when the index is above 0. The factory methods accept either raw
 * 64-byte X|Y or an encoded key.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.org.bouncycastle.util.Arrays;

import java.math.BigInteger;

/**
 * 矩阵-SM2公钥：外部公钥，或密码卡内keyIndex位置的公钥
 */
public final class SM2CardPublicKey extends GMTPublicKey {

    private static final long serialVersionUID = 1L;

    /** 原始公钥X|Y的长度 */
    private static final int RAW_LENGTH = 64;

    /** 密码卡内密钥索引，外部公钥为0 */
    private final int keyIndex;

    public SM2CardPublicKey(byte[] x, byte[] y) {
        this(0, x, y);
    }

    private SM2CardPublicKey(int keyIndex, byte[] x, byte[] y) {
        // Coordinates are read as unsigned big-endian, so leading zero bytes do not change their
        // value.
        super(new BigInteger(1, x), new BigInteger(1, y));
        this.keyIndex = keyIndex;
    }

    /**
     * @param pubKeyData 64字节X|Y，或X.509编码的SM2公钥
     * @return 外部公钥
     */
    public static SM2CardPublicKey buildExternalKey(byte[] pubKeyData) {
        return buildInternalKey(0, 0, pubKeyData);
    }

    /**
     * @param keyIndex   密码卡内密钥索引
     * @param keyUsage   密码卡内密钥用途，密码卡按运算选用签名或加密密钥，此处不需要
     * @param pubKeyData 64字节X|Y，或X.509编码的SM2公钥
     * @return 密码卡内keyIndex位置的公钥
     */
    public static SM2CardPublicKey buildInternalKey(int keyIndex, int keyUsage, byte[] pubKeyData) {
        // 64 bytes are split into a 32-byte X and a 32-byte Y; any other length is parsed as an
        // encoded public key. keyUsage is not read.
        if (pubKeyData.length == RAW_LENGTH) {
            return new SM2CardPublicKey(keyIndex, Arrays.copyOfRange(pubKeyData, 0, RAW_LENGTH / 2),
                    Arrays.copyOfRange(pubKeyData, RAW_LENGTH / 2, RAW_LENGTH));
        }
        GMTPublicKey key = new SM2PublicKey(pubKeyData);
        return new SM2CardPublicKey(keyIndex, key.getPubXByBytes(), key.getPubYByBytes());
    }

    /**
     * @return 公钥信息摘要文本
     */
    public static String buildKeyInfo(BigInteger x, BigInteger y, byte[] z) {
        // %064x pads each coordinate to 64 hex digits, so x=255 prints 62 zeros followed by ff. A
        // null z prints as empty.
        return String.format("SM2PublicKey[x=%064x,y=%064x,z=%s]", x, y,
                z == null ? "" : DataHelper.toHexString(z, 0, z.length));
    }

    int getKeyIndex() {
        return keyIndex;
    }
}
