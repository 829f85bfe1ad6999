/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature): an SM2 signature
 * SEQUENCE { INTEGER r, INTEGER s }, read with BouncyCastle's ASN.1.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ASN1SM2Signature {

    private final ASN1Integer r;
    private final ASN1Integer s;

    public ASN1SM2Signature(byte[] signature) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(signature);
        if (sequence.size() != 2) {
            throw new IllegalArgumentException("SM2 signature is not a SEQUENCE of r and s");
        }
        r = ASN1Integer.getInstance(sequence.getObjectAt(0));
        s = ASN1Integer.getInstance(sequence.getObjectAt(1));
    }

    public ASN1Integer getR() {
        return r;
    }

    public ASN1Integer getS() {
        return s;
    }

    /**
     * @return whether the bytes are, in full, an ASN.1 SM2 signature
     */
    public static boolean isASN1SignType(byte[] signature) {
        try {
            new ASN1SM2Signature(signature);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
