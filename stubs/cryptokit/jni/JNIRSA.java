/*
 * Stand-in for the JNI library's cryptokit.jni.JNIRSA: the raw RSA public key operation on the
 * card's public key data (bits (4) | m (512) | e (512), big-endian, right-aligned), done with
 * BigInteger.
 */
package cryptokit.jni;

import java.math.BigInteger;
import java.util.Arrays;

public final class JNIRSA {

    private static final int NUMBER_LENGTH = 512;

    private static final int PUBLICKEYDATA_LENGTH = 1028;

    private JNIRSA() {
    }

    /**
     * Raw RSA public key operation: in^e mod m, written right-aligned into out[0..k), k the byte
     * length of m.
     *
     * @param in         the input, all of it read as an unsigned big-endian number
     * @param encodedKey the 1028-byte public key data
     * @param out        the output, at least k bytes
     * @return false when the number is not below m or the key or arguments are unusable
     */
    public static boolean dowithPublicKey(byte[] in, byte[] encodedKey, byte[] out) {
        if (in == null || out == null || encodedKey == null || encodedKey.length < PUBLICKEYDATA_LENGTH) {
            return false;
        }
        int bits = (encodedKey[0] & 0xff) << 24 | (encodedKey[1] & 0xff) << 16 | (encodedKey[2] & 0xff) << 8
                | (encodedKey[3] & 0xff);
        BigInteger m = new BigInteger(1, Arrays.copyOfRange(encodedKey, 4, 4 + NUMBER_LENGTH));
        int eOffset = 4 + NUMBER_LENGTH;
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(encodedKey, eOffset, eOffset + NUMBER_LENGTH));
        if (bits <= 0 || bits > NUMBER_LENGTH * 8 || m.signum() == 0 || m.bitLength() > bits || e.signum() == 0) {
            return false;
        }
        int k = (bits + 7) / 8;
        BigInteger x = new BigInteger(1, in);
        if (x.compareTo(m) >= 0 || out.length < k) {
            return false;
        }
        byte[] y = x.modPow(e, m).toByteArray();
        int length = Math.min(y.length, k);
        Arrays.fill(out, 0, k, (byte) 0);
        System.arraycopy(y, y.length - length, out, k - length, length);
        return true;
    }
}
