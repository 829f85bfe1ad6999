/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey): an SM2 public key on
 * the sm2p256v1 curve, X.509 encoded, with its default Z value (GM/T 0009, user id
 * 1234567812345678), computed with BouncyCastle.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

public class GMTPublicKey implements PublicKey, GMTKey {

    private static final long serialVersionUID = 1L;

    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

    private final BigInteger x;
    private final BigInteger y;

    public GMTPublicKey(BigInteger x, BigInteger y) {
        this.x = x;
        this.y = y;
    }

    public BigInteger getPubX() {
        return x;
    }

    public BigInteger getPubY() {
        return y;
    }

    public byte[] getPubXByBytes() {
        return BigIntegers.asUnsignedByteArray(32, x);
    }

    public byte[] getPubYByBytes() {
        return BigIntegers.asUnsignedByteArray(32, y);
    }

    /**
     * @return Z = SM3(ENTL | ID | a | b | xG | yG | xA | yA) with the default user id
     */
    public byte[] getDefaultZ() {
        X9ECParameters curve = CustomNamedCurves.getByName("sm2p256v1");
        SM3Digest digest = new SM3Digest();
        int entl = DEFAULT_USER_ID.length * 8;
        digest.update((byte) (entl >> 8));
        digest.update((byte) entl);
        digest.update(DEFAULT_USER_ID, 0, DEFAULT_USER_ID.length);
        byte[][] parts = { curve.getCurve().getA().getEncoded(), curve.getCurve().getB().getEncoded(),
                curve.getG().getAffineXCoord().getEncoded(), curve.getG().getAffineYCoord().getEncoded(),
                getPubXByBytes(), getPubYByBytes() };
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] z = new byte[digest.getDigestSize()];
        digest.doFinal(z, 0);
        return z;
    }

    public String getAlgorithm() {
        return "SM2";
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        try {
            return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                    GMObjectIdentifiers.sm2p256v1), encodedPoint()).getEncoded("DER");
        } catch (IOException e) {
            return null;
        }
    }

    /** @return the uncompressed point 04 | X | Y */
    byte[] encodedPoint() {
        return Arrays.concatenate(new byte[] { 0x04 }, getPubXByBytes(), getPubYByBytes());
    }
}
