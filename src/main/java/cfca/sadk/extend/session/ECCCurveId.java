/*
 * Maps each supported 256-bit curve to the card's integer curve identifier and to one or more
 * accepted names, with lookup in either direction.
 */
package cfca.sadk.extend.session;

/**
 * 密码卡支持的ECC曲线及其在密码卡中的算法标识
 * <p>
 * 密码卡的ECC密钥数据以32字节存放坐标，只支持256位曲线；标识不与SGD_RSA、SGD_SM2_1、SGD_SM2_3重复。
 */
public enum ECCCurveId {

    NIST_P256(0x00080100, "prime256v1", "secp256r1", "P-256"),

    SECP256K1(0x00080200, "secp256k1"),

    BRAINPOOL_P256R1(0x00080400, "brainpoolP256r1");

    private final int curveId;

    /**
     * The first name is the canonical one: getCurveName returns it and ECCCardKeyHelper uses it to
     * fetch curve parameters. Later names are aliases accepted only by the name lookup.
     */
    private final String[] curveNames;

    ECCCurveId(int curveId, String... curveNames) {
        this.curveId = curveId;
        this.curveNames = curveNames;
    }

    public int getCurveId() {
        return curveId;
    }

    public String getCurveName() {
        return curveNames[0];
    }

    /**
     * @param curveName 曲线名称，不区分大小写
     * @return 曲线，不支持时返回null
     */
    public static ECCCurveId findECCCurveId(String curveName) {
        // Checks constants in declaration order and every alias without regard to case, so P-256
        // and SECP256R1 both give NIST_P256. A null name matches nothing and returns null.
        for (ECCCurveId eccCurveId : values()) {
            for (String name : eccCurveId.curveNames) {
                if (name.equalsIgnoreCase(curveName)) {
                    return eccCurveId;
                }
            }
        }
        return null;
    }

    /**
     * @param curveId 曲线标识
     * @return 曲线，不支持时返回null
     */
    public static ECCCurveId findECCCurveId(int curveId) {
        for (ECCCurveId eccCurveId : values()) {
            if (eccCurveId.curveId == curveId) {
                return eccCurveId;
            }
        }
        return null;
    }
}
