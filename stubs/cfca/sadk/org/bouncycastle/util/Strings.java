/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.util.Strings): hands on
 * to org.bouncycastle.util.Strings.
 */
package cfca.sadk.org.bouncycastle.util;

public final class Strings {

    private Strings() {
    }

    public static String fromByteArray(byte[] bytes) {
        return org.bouncycastle.util.Strings.fromByteArray(bytes);
    }
}
