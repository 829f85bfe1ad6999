/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.ECCSuportedCurves): the names of the
 * 256-bit EC curves that the SADK supports.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

public final class ECCSuportedCurves {

    private static final String[] CURVE_NAMES = {
        "prime256v1", "secp256r1", "P-256", "secp256k1", "brainpoolP256r1"
    };

    private ECCSuportedCurves() {
    }

    /**
     * @param curveName curve name, case-insensitive
     * @return whether the curve is supported
     */
    public static boolean isSupportedCurve(String curveName) {
        for (String name : CURVE_NAMES) {
            if (name.equalsIgnoreCase(curveName)) {
                return true;
            }
        }
        return false;
    }
}
