/*
 * EC public key tagged with the card's curve identifier, plus a log text builder that
 * ECCCardExternalPrivateKey shares.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.math.BigInteger;

/**
 * ECC公钥，带密码卡曲线标识
 */
public final class ECCCardPublicKey extends BCECPublicKey {

    private static final long serialVersionUID = 1L;

    private final int curveId;

    /**
     * @param key     公钥
     * @param curveId 曲线标识(ECCCurveId)
     */
    public ECCCardPublicKey(BCECPublicKey key, int curveId) {
        super(key);
        this.curveId = curveId;
    }

    public int getCurveId() {
        return curveId;
    }

    /**
     * @return 公钥信息摘要文本(曲线、X、Y)，用于日志
     */
    public String dumpPublicKey() {
        return buildKeyInfo(curveId, getW().getAffineX(), getW().getAffineY());
    }

    /**
     * @return 曲线名称及公钥点坐标的日志文本
     */
    static String buildKeyInfo(int curveId, BigInteger x, BigInteger y) {
        // An unknown identifier falls back to NumberHelper.hex of the id. Coordinates print as
        // lowercase hex via BigInteger.toString(16), which drops leading zeros, so X may be
        // shorter than 64 characters.
        ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);
        String curveName = eccCurveId == null ? NumberHelper.hex(curveId) : eccCurveId.getCurveName();
        return "curve=" + curveName + ",X=" + x.toString(16) + ",Y=" + y.toString(16);
    }
}
