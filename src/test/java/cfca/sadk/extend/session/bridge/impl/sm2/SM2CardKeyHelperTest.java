/*
 * Cuts one byte off a valid BouncyCastle SM2 private key encoding and checks three things:
 * building an external key from it fails with CryptoException, a failure line reaches System.err,
 * and the log does not hold the key's secret scalar in hex.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.extend.session.CryptoException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

/**
 * External SM2 private keys that can't be read. The exception logger writes to System.err in this
 * test class's own JVM: it is switched on before any logger is made.
 */
public class SM2CardKeyHelperTest {

    static {
        // Setting the cfca.sadk.exception logger to error level is what lets the failure line
        // reach System.err, where the simple logger writes.
        System.setProperty("org.slf4j.simpleLogger.log.cfca.sadk.exception", "error");
    }

    @Test
    public void malformedExternalPrivateKeyIsNotLogged() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        ECPrivateKey privateKey = (ECPrivateKey) generator.generateKeyPair().getPrivate();
        byte[] malformed = Arrays.copyOf(privateKey.getEncoded(), privateKey.getEncoded().length - 1);

        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is replaced by a buffer, and the real stream is restored in finally so later
        // output still reaches the console.
        System.setErr(new PrintStream(log, true));
        try {
            assertThrows(CryptoException.class, () -> SM2CardKeyHelper.buildExternalPrivateKey(malformed));
        } finally {
            System.setErr(stderr);
        }
        assertTrue(log.toString().contains("SM2Card buildExternalPrivateKey failure"));
        // S is padded to 32 bytes, the form a hex dump of the key's D would take, so its absence
        // shows the key value was not logged.
        assertFalse(log.toString().contains(Hex.toHexString(BigIntegers.asUnsignedByteArray(32, privateKey.getS()))));
    }
}
