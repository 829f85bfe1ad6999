/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.util.Arrays): hands on
 * to org.bouncycastle.util.Arrays.
 */
package cfca.sadk.org.bouncycastle.util;

public final class Arrays {

    private Arrays() {
    }

    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return org.bouncycastle.util.Arrays.copyOfRange(data, from, to);
    }
}
