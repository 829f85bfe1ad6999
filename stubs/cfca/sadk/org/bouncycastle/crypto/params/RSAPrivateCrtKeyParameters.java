/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters):
 * org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters under the SADK's name.
 */
package cfca.sadk.org.bouncycastle.crypto.params;

import java.math.BigInteger;

public class RSAPrivateCrtKeyParameters extends org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters {

    public RSAPrivateCrtKeyParameters(BigInteger modulus, BigInteger publicExponent, BigInteger privateExponent,
            BigInteger p, BigInteger q, BigInteger dP, BigInteger dQ, BigInteger qInv) {
        super(modulus, publicExponent, privateExponent, p, q, dP, dQ, qInv, false);
    }
}
