/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector):
 * org.bouncycastle.asn1.ASN1EncodableVector under the SADK's name.
 */
package cfca.sadk.org.bouncycastle.asn1;

public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {
}
