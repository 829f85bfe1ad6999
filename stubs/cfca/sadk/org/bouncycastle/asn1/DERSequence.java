/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.asn1.DERSequence):
 * org.bouncycastle.asn1.DERSequence under the SADK's name.
 */
package cfca.sadk.org.bouncycastle.asn1;

public class DERSequence extends org.bouncycastle.asn1.DERSequence {

    public DERSequence(ASN1EncodableVector vector) {
        super(vector);
    }
}
