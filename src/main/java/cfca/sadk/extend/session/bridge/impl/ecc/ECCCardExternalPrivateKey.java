/*
 * EC private key extended with the card's integer curve identifier, readable through getCurveId,
 * plus a log text of its public point.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;

import org.bouncycastle.math.ec.ECPoint;

/**
 * ECC外部私钥，带密码卡曲线标识
 */
public final class ECCCardExternalPrivateKey extends BCECPrivateKey {

    private static final long serialVersionUID = 1L;

    private final int curveId;

    /**
     * @param key     私钥
     * @param curveId 曲线标识(ECCCurveId)
     */
    public ECCCardExternalPrivateKey(BCECPrivateKey key, int curveId) {
        super(key);
        this.curveId = curveId;
    }

    public int getCurveId() {
        return curveId;
    }

    /**
     * @return 对应公钥(G·D)的信息摘要文本，用于日志，不含私钥
     */
    public String dumpPublicKey() {
        // Derives the public point Q = G·D. normalize puts it in affine form, which the affine
        // coordinate getters require.
        ECPoint q = getParameters().getG().multiply(getD()).normalize();
        return ECCCardPublicKey.buildKeyInfo(curveId, q.getAffineXCoord().toBigInteger(),
                q.getAffineYCoord().toBigInteger());
    }
}
