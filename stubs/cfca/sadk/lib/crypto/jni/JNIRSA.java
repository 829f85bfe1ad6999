/*
 * Stand-in for the SADK's native RSA, cfca.sadk.lib.crypto.jni.JNIRSA: key pair generation with
 * the JDK and the raw RSA private key operation on the card's private key data
 * (bits (4) | m | e | d (512 each) | p | q | dp | dq | qinv (256 each), big-endian, right-aligned),
 * done with BigInteger.
 */
package cfca.sadk.lib.crypto.jni;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

public final class JNIRSA {

    private static final int NUMBER_LENGTH = 512;

    private static final int PRIVATEKEYDATA_LENGTH = 2820;

    private JNIRSA() {
    }

    /**
     * @param bits the modulus length in bits
     * @return an RSA key pair, public exponent 65537, its private key an RSAPrivateCrtKey
     * @throws Exception when the JDK cannot make the key pair (e.g. bits too small)
     */
    public static KeyPair RSAGenerateKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4));
        return generator.generateKeyPair();
    }

    /**
     * Raw RSA private key operation: in^d mod m (plain modPow with d; p, q, dp, dq and qinv may be
     * zero and are not used), written right-aligned into out[0..k), k the byte length of m.
     *
     * @param in         the input, all of it read as an unsigned big-endian number
     * @param encodedKey the 2820-byte private key data
     * @param out        the output, at least k bytes
     * @param ref        holder of the native key reference that the real library caches; this
     *                   stand-in keeps none and leaves it untouched (it may be null)
     * @return false when the number is not below m or the key or arguments are unusable
     */
    public static boolean dowithPrivateKey(byte[] in, byte[] encodedKey, byte[] out, long[] ref) {
        if (in == null || out == null || encodedKey == null || encodedKey.length < PRIVATEKEYDATA_LENGTH) {
            return false;
        }
        int bits = (encodedKey[0] & 0xff) << 24 | (encodedKey[1] & 0xff) << 16 | (encodedKey[2] & 0xff) << 8
                | (encodedKey[3] & 0xff);
        BigInteger m = new BigInteger(1, Arrays.copyOfRange(encodedKey, 4, 4 + NUMBER_LENGTH));
        int dOffset = 4 + 2 * NUMBER_LENGTH;
        BigInteger d = new BigInteger(1, Arrays.copyOfRange(encodedKey, dOffset, dOffset + NUMBER_LENGTH));
        if (bits <= 0 || bits > NUMBER_LENGTH * 8 || m.signum() == 0 || m.bitLength() > bits || d.signum() == 0) {
            return false;
        }
        int k = (bits + 7) / 8;
        BigInteger x = new BigInteger(1, in);
        if (x.compareTo(m) >= 0 || out.length < k) {
            return false;
        }
        byte[] y = x.modPow(d, m).toByteArray();
        int length = Math.min(y.length, k);
        Arrays.fill(out, 0, k, (byte) 0);
        System.arraycopy(y, y.length - length, out, k - length, length);
        return true;
    }
}
