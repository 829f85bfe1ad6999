/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey): an SM2 private key D
 * with its public key, PKCS#8 encoded with BouncyCastle. A key whose D is not known here (a key
 * kept in a crypto card) has no encoding.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

public class GMTPrivateKey implements PrivateKey, GMTKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger d;
    private final GMTPublicKey publicKey;

    /**
     * @param d         the private key, null when it is kept in a crypto card
     * @param publicKey the public key, null to compute it from d
     */
    public GMTPrivateKey(BigInteger d, GMTPublicKey publicKey) {
        this.d = d;
        if (publicKey == null) {
            ECPoint q = CustomNamedCurves.getByName("sm2p256v1").getG().multiply(d).normalize();
            publicKey = new GMTPublicKey(q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        }
        this.publicKey = publicKey;
    }

    public BigInteger getD() {
        return d;
    }

    public byte[] getDByBytes() {
        return d == null ? null : BigIntegers.asUnsignedByteArray(32, d);
    }

    public GMTPublicKey getSM2PublicKey() {
        return publicKey;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return d == null ? null : "PKCS#8";
    }

    public byte[] getEncoded() {
        if (d == null) {
            return null;
        }
        try {
            ECPrivateKey ecKey = new ECPrivateKey(256, d, new DERBitString(publicKey.encodedPoint()), null);
            return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), ecKey).getEncoded("DER");
        } catch (IOException e) {
            return null;
        }
    }
}
