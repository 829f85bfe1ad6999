/*
 * Runs every inherited session job on the sample config in src/main/resources. It adds the jobs
 * that work on keys held in the card by index: generating, signing and encrypting with them, and
 * importing a software SM2 key pair that is encrypted under the card's protect key.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardKeyHelper;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

import java.security.KeyPair;
import java.security.PrivateKey;

/**
 * The session jobs with SM2, RSA and ECC on the crypto card (the sample config), and the jobs
 * that only the card does.
 */
public class CardOnSessionTest extends SessionJobs {

    @BeforeClass
    public static void openSession() throws Exception {
        session = ExtendLib.getSingleton("src/main/resources/cryptoInfo.xml");
    }

    /**
     * The key stays in the card (isExport false) at slot keyNum; the tests pass keyUsage 1 for a
     * signing key and 2 for an encryption key.
     */
    static Mechanism keptInCard(String mechanismType, int keyIndex, int keyUsage) {
        GenKeyAttribute attribute = new GenKeyAttribute();
        attribute.isExport = false;
        attribute.keyNum = keyIndex;
        attribute.keyUsage = keyUsage;
        return new Mechanism(mechanismType, attribute);
    }

    @Test
    public void sm2KeysKeptInCard() throws Exception {
        KeyPair signKeyPair = session.generateKeyPair(keptInCard(Mechanism.SM2, 3, 1), 256);
        byte[] signature = session.sign(SM3_SM2, signKeyPair.getPrivate(), MESSAGE);
        assertTrue(session.verify(SM3_SM2, signKeyPair.getPublic(), MESSAGE, signature));
        // Generating again at index 3 with usage 1 must give the same public key as the first
        // call.
        assertArrayEquals(signKeyPair.getPublic().getEncoded(),
                session.generateKeyPair(keptInCard(Mechanism.SM2, 3, 1), 256).getPublic().getEncoded());

        KeyPair encryptKeyPair = session.generateKeyPair(keptInCard(Mechanism.SM2, 3, 2), 256);
        byte[] encrypted = session.encrypt(SM2, encryptKeyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(SM2, encryptKeyPair.getPrivate(), encrypted));
        // Index 0 is refused with PKIException.
        assertThrows(PKIException.class, () -> session.generateKeyPair(keptInCard(Mechanism.SM2, 0, 1), 256));
    }

    @Test
    public void rsaKeysKeptInCard() throws Exception {
        KeyPair keyPair = session.generateKeyPair(keptInCard(Mechanism.RSA, 4, 1), 2048);
        rsaSignAndVerify(keyPair);
        byte[] encrypted = session.encrypt(RSA_PKCS, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(RSA_PKCS, keyPair.getPrivate(), encrypted));
    }

    @Test
    public void sm2KeyPairImportedUnderProtectKey() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        GMTPublicKey publicKey = (GMTPublicKey) keyPair.getPublic();
        // xy is the raw public point, X then Y, with no prefix byte.
        byte[] xy = Arrays.concatenate(publicKey.getPubXByBytes(), publicKey.getPubYByBytes());
        // D is encrypted under the card's protect public key, so only the card can read it.
        byte[] encryptedD = session.encrypt(SM2, session.exportEncPublicKey(),
                ((GMTPrivateKey) keyPair.getPrivate()).getDByBytes());
        // getEncryptedBytes(4) gives raw C1C3C2, which is 96 bytes longer than its plaintext. For
        // the 32-byte D that is 128 bytes, and the 64 bytes of xy bring it to 192.
        byte[] keyData = Arrays.concatenate(new ASN1SM2Cipher(encryptedD, 1).getEncryptedBytes(4), xy);
        assertEquals(192, keyData.length);

        assertTrue(session.importSM2KeyPair(keyData, 7));
        // A key built for card index 7 that decrypts what the software public key encrypted shows
        // that the import stored this key pair.
        PrivateKey keyInCard = SM2CardKeyHelper.buildInternalPrivateKey(7, 2, xy);
        byte[] encrypted = session.encrypt(SM2, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(SM2, keyInCard, encrypted));

        // A key block one byte short of 192 is refused.
        assertThrows(PKIException.class, () -> session.importSM2KeyPair(Arrays.copyOf(keyData, 191), 7));
    }
}
