/*
 * Stand-in for the SADK's cfca.sadk.algorithm.common.Mechanism: an algorithm name (the JCA
 * transformation for symmetric ciphers), its parameter (a GenKeyAttribute for key pairs, an
 * AlgorithmParameterSpec such as an IvParameterSpec for ciphers) and, for ECC, the curve name.
 */
package cfca.sadk.algorithm.common;

public class Mechanism {

    public static final String SM2 = "SM2";
    public static final String SM3_SM2 = "SM3withSM2";

    public static final String RSA = "RSA";
    public static final String RSA_PKCS = "RSA/ECB/PKCS1PADDING";
    public static final String SHA1_RSA = "SHA1withRSA";
    public static final String SHA256_RSA = "SHA256withRSA";

    public static final String ECC = "EC";
    public static final String SHA256_ECDSA = "SHA256withECDSA";

    public static final String SM4 = "SM4";
    public static final String SM4_ECB = "SM4/ECB/PKCS7Padding";
    public static final String SM4_CBC = "SM4/CBC/PKCS7Padding";

    private final String mechanismType;
    private final Object param;
    private final String curveName;

    public Mechanism(String mechanismType) {
        this(mechanismType, null, null);
    }

    public Mechanism(String mechanismType, Object param) {
        this(mechanismType, param, null);
    }

    public Mechanism(String mechanismType, Object param, String curveName) {
        this.mechanismType = mechanismType;
        this.param = param;
        this.curveName = curveName;
    }

    public String getMechanismType() {
        return mechanismType;
    }

    public Object getParam() {
        return param;
    }

    public String getCurveName() {
        return curveName;
    }

    @Override
    public String toString() {
        return curveName == null ? mechanismType : mechanismType + "(" + curveName + ")";
    }
}
