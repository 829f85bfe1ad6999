/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher):
 * an SM2 ciphertext (C1 = X | Y, C3 the SM3 hash, C2 the cipher text) read from and written to
 * the formats 1 ASN.1 SEQUENCE { INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2 },
 * 4 raw X | Y | C3 | C2 and 16 raw X | Y | C2 | C3, with BouncyCastle's ASN.1.
 */
package cfca.sadk.org.bouncycastle.asn1.sm2;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;

public class ASN1SM2Cipher {

    private static final int ASN1_C1C3C2 = 1;
    private static final int RAW_C1C3C2 = 4;
    private static final int RAW_C1C2C3 = 16;
    private static final int LENGTH = 32;

    private final byte[] x;
    private final byte[] y;
    private final byte[] c3;
    private final byte[] c2;

    public ASN1SM2Cipher(byte[] encryptedBytes, int format) {
        if (format == ASN1_C1C3C2) {
            ASN1Sequence sequence = ASN1Sequence.getInstance(encryptedBytes);
            x = BigIntegers.asUnsignedByteArray(LENGTH, ASN1Integer.getInstance(sequence.getObjectAt(0)).getPositiveValue());
            y = BigIntegers.asUnsignedByteArray(LENGTH, ASN1Integer.getInstance(sequence.getObjectAt(1)).getPositiveValue());
            c3 = ASN1OctetString.getInstance(sequence.getObjectAt(2)).getOctets();
            c2 = ASN1OctetString.getInstance(sequence.getObjectAt(3)).getOctets();
        } else if (format == RAW_C1C3C2 || format == RAW_C1C2C3) {
            if (encryptedBytes.length < 3 * LENGTH) {
                throw new IllegalArgumentException("SM2 ciphertext shorter than " + 3 * LENGTH + " bytes");
            }
            int end = encryptedBytes.length;
            x = Arrays.copyOfRange(encryptedBytes, 0, LENGTH);
            y = Arrays.copyOfRange(encryptedBytes, LENGTH, 2 * LENGTH);
            c3 = format == RAW_C1C3C2 ? Arrays.copyOfRange(encryptedBytes, 2 * LENGTH, 3 * LENGTH)
                    : Arrays.copyOfRange(encryptedBytes, end - LENGTH, end);
            c2 = format == RAW_C1C3C2 ? Arrays.copyOfRange(encryptedBytes, 3 * LENGTH, end)
                    : Arrays.copyOfRange(encryptedBytes, 2 * LENGTH, end - LENGTH);
        } else {
            throw new IllegalArgumentException("unknown SM2 ciphertext format " + format);
        }
    }

    public byte[] getEncryptedBytes(int format) {
        if (format == ASN1_C1C3C2) {
            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(x)));
            vector.add(new ASN1Integer(BigIntegers.fromUnsignedByteArray(y)));
            vector.add(new DEROctetString(c3));
            vector.add(new DEROctetString(c2));
            try {
                return new DERSequence(vector).getEncoded("DER");
            } catch (IOException e) {
                throw new IllegalArgumentException("SM2 ciphertext encoding failure", e);
            }
        } else if (format == RAW_C1C3C2) {
            return Arrays.concatenate(x, y, c3, c2);
        } else if (format == RAW_C1C2C3) {
            return Arrays.concatenate(x, y, c2, c3);
        }
        throw new IllegalArgumentException("unknown SM2 ciphertext format " + format);
    }

    /**
     * @return whether the bytes are, in full, an ASN.1 SM2 ciphertext
     */
    public static boolean isASN1EncryptType(byte[] encryptedBytes) {
        try {
            ASN1Sequence sequence = ASN1Sequence.getInstance(encryptedBytes);
            return sequence.size() == 4 && sequence.getObjectAt(0) instanceof ASN1Integer
                    && sequence.getObjectAt(1) instanceof ASN1Integer
                    && sequence.getObjectAt(2) instanceof ASN1OctetString
                    && sequence.getObjectAt(3) instanceof ASN1OctetString;
        } catch (Exception e) {
            return false;
        }
    }
}
