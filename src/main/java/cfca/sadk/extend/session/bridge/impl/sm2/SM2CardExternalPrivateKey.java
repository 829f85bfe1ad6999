/*
 * Holds an SM2 private value D in memory together with its public point; SM2Card sends D to the
 * card as bytes whenever this key is used.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import java.io.IOException;
import java.math.BigInteger;

/**
 * 矩阵-SM2外部私钥：私钥值D与公钥X、Y
 */
public final class SM2CardExternalPrivateKey extends GMTPrivateKey {

    private static final long serialVersionUID = 1L;

    /** 原始私钥D的长度 */
    private static final int RAW_LENGTH = 32;

    public SM2CardExternalPrivateKey(byte[] d, byte[] x, byte[] y) {
        // D is read as an unsigned big-endian number, and the public part is an external key with
        // index 0.
        super(new BigInteger(1, d), new SM2CardPublicKey(x, y));
    }

    /**
     * @param priKeyData 32字节D，或PKCS#8编码的SM2私钥
     * @return 外部私钥
     * @throws IOException 编码错误
     */
    public static SM2CardExternalPrivateKey buildExternalSoftKey(byte[] priKeyData) throws IOException {
        // Exactly 32 bytes are taken as raw D; any other length is parsed as an encoded key. A
        // null array throws NullPointerException.
        GMTPrivateKey key = priKeyData.length == RAW_LENGTH ? new GMTPrivateKey(new BigInteger(1, priKeyData), null)
                : new SM2PrivateKey(priKeyData);
        GMTPublicKey pubKey = key.getSM2PublicKey();
        return new SM2CardExternalPrivateKey(key.getDByBytes(), pubKey.getPubXByBytes(), pubKey.getPubYByBytes());
    }
}
