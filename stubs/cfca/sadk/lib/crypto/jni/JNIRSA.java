/*
 * Stand-in for the SADK's native RSA, cfca.sadk.lib.crypto.jni.JNIRSA: key pair generation with
 * the JDK and the raw RSA private key operation on the card's private key data
 * (bits (4) | m | e | d (512 each) | p | q | dp | dq | qinv (256 each), big-endian, right-aligned),
 * handed on to cryptokit.jni.JNIRSA.
 */
package cfca.sadk.lib.crypto.jni;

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
     * zero and are not used), written right-aligned into out[0..k), k the byte length of m. Hands
     * on to cryptokit.jni.JNIRSA.dowithPublicKey with d in the place of e.
     *
     * @param in         the input, all of it read as an unsigned big-endian number
     * @param encodedKey the 2820-byte private key data
     * @param out        the output, at least k bytes
     * @param ref        holder of the native key reference that the real library caches; this
     *                   stand-in keeps none and leaves it untouched (it may be null)
     * @return false when the number is not below m or the key or arguments are unusable
     */
    public static boolean dowithPrivateKey(byte[] in, byte[] encodedKey, byte[] out, long[] ref) {
        if (encodedKey == null || encodedKey.length < PRIVATEKEYDATA_LENGTH) {
            return false;
        }
        byte[] keyData = Arrays.copyOf(encodedKey, 4 + 2 * NUMBER_LENGTH);
        System.arraycopy(encodedKey, 4 + 2 * NUMBER_LENGTH, keyData, 4 + NUMBER_LENGTH, NUMBER_LENGTH);
        return cryptokit.jni.JNIRSA.dowithPublicKey(in, keyData, out);
    }
}
