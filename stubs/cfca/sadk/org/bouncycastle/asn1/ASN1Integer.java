/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.asn1.ASN1Integer):
 * org.bouncycastle.asn1.ASN1Integer that takes any two's complement bytes (leading zero bytes
 * included, as fixed-length raw r|s halves have) and can turn them into their positive value.
 */
package cfca.sadk.org.bouncycastle.asn1;

import java.math.BigInteger;

public class ASN1Integer extends org.bouncycastle.asn1.ASN1Integer {

    public ASN1Integer(byte[] bytes) {
        super(new BigInteger(bytes));
    }

    private ASN1Integer(BigInteger value) {
        super(value);
    }

    /**
     * @param length byte length of the number
     * @return the number read as an unsigned number of length bytes
     */
    public ASN1Integer formatToPositive(int length) {
        return new ASN1Integer(getValue().mod(BigInteger.ONE.shiftLeft(8 * length)));
    }
}
