/*
 * Points to a private key stored in the card at keyIndex, carrying only that index and the
 * matching public key.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;

/**
 * 矩阵-SM2内部私钥：引用密码卡内keyIndex位置的私钥，私钥值不出密码卡
 */
public final class SM2CardInternalPrivateKey extends GMTPrivateKey {

    private static final long serialVersionUID = 1L;

    /** 密码卡内密钥索引 */
    private final int keyIndex;

    /**
     * @param keyIndex   密码卡内密钥索引
     * @param keyUsage   密码卡内密钥用途（签名密钥、加密密钥）
     * @param pubKeyData 64字节X|Y，或X.509编码的公钥
     */
    public SM2CardInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) {
        // D is left null, so this key works only through card operations selected by its index.
        super(null, SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData));
        this.keyIndex = keyIndex;
    }

    int getKeyIndex() {
        return keyIndex;
    }
}
