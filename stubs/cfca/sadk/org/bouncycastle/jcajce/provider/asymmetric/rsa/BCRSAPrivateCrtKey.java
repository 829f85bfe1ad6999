/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey): an
 * RSAPrivateCrtKey over RSAPrivateCrtKeyParameters. It offers no encoding.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa;

import cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public class BCRSAPrivateCrtKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    private final transient RSAPrivateCrtKeyParameters key;

    public BCRSAPrivateCrtKey(RSAPrivateCrtKeyParameters key) {
        this.key = key;
    }

    public BigInteger getModulus() {
        return key.getModulus();
    }

    public BigInteger getPrivateExponent() {
        return key.getExponent();
    }

    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    public BigInteger getPrimeP() {
        return key.getP();
    }

    public BigInteger getPrimeQ() {
        return key.getQ();
    }

    public BigInteger getPrimeExponentP() {
        return key.getDP();
    }

    public BigInteger getPrimeExponentQ() {
        return key.getDQ();
    }

    public BigInteger getCrtCoefficient() {
        return key.getQInv();
    }

    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * This stub gives null for both format and encoding, whereas BouncyCastle's key reports
     * "PKCS#8" and returns its PKCS#8 encoding.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
