/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.util.BigIntegers):
 * hands on to org.bouncycastle.util.BigIntegers.
 */
package cfca.sadk.org.bouncycastle.util;

import java.math.BigInteger;

public final class BigIntegers {

    private BigIntegers() {
    }

    public static byte[] asUnsignedByteArray(int length, BigInteger value) {
        return org.bouncycastle.util.BigIntegers.asUnsignedByteArray(length, value);
    }
}
