/*
 * Stand-in for the SADK's cfca.sadk.algorithm.sm2.SM2PublicKey: an SM2 public key read from its
 * X.509 (SubjectPublicKeyInfo) encoding with BouncyCastle.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;

public class SM2PublicKey extends GMTPublicKey {

    private static final long serialVersionUID = 1L;

    public SM2PublicKey(byte[] encoded) {
        this(CustomNamedCurves.getByName("sm2p256v1").getCurve()
                .decodePoint(SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getOctets()).normalize());
    }

    private SM2PublicKey(ECPoint q) {
        super(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
    }
}
