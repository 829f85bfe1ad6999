/*
 * Holds the session jobs shared by the card-on and card-off classes. Each subclass sets the static
 * session in its @BeforeClass, and JUnit then runs every inherited @Test against that session. The
 * jobs cover SM4 keys and ciphers, provider and device values, and SM2, RSA and ECC keys,
 * signatures and encryption, on both byte arrays and streams. Where they can, they cross-check
 * results against BouncyCastle or the JDK. The helpers convert signatures between raw r|s and DER,
 * build streams that deliver data in two reads, make EC key pairs and write temporary config
 * files.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardKeyHelper;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * The jobs of a session, run by a card-on and a card-off test class, each in a JVM of its own.
 */
public abstract class SessionJobs {

    static final byte[] MESSAGE = "the message that the session jobs work on".getBytes(StandardCharsets.UTF_8);
    /**
     * CHANGED differs from MESSAGE by one trailing character, so a signature over MESSAGE must not
     * verify against it.
     */
    static final byte[] CHANGED = "the message that the session jobs work on!".getBytes(StandardCharsets.UTF_8);

    /**
     * Serves both for direct BouncyCastle cross-checks and as the provider whose name the session
     * must report.
     */
    static final Provider BC = new BouncyCastleProvider();

    /**
     * Mechanisms without parameters are shared. Those that need an IV, a curve or a key attribute
     * are built inside each job.
     */
    static final Mechanism SM2 = new Mechanism(Mechanism.SM2);
    static final Mechanism SM3_SM2 = new Mechanism(Mechanism.SM3_SM2);
    static final Mechanism RSA_PKCS = new Mechanism(Mechanism.RSA_PKCS);
    static final Mechanism SHA1_RSA = new Mechanism(Mechanism.SHA1_RSA);
    static final Mechanism SHA256_RSA = new Mechanism(Mechanism.SHA256_RSA);
    static final Mechanism SHA256_ECDSA = new Mechanism(Mechanism.SHA256_ECDSA);

    static Session session;

    /** writes an XML config holding the given elements and returns its path */
    public static String writeConfig(String elements) throws Exception {
        // The file goes to the temp directory and is deleted when the JVM exits. Because elements
        // are wrapped in a CryptoInfo root, one unclosed element makes the whole file malformed.
        File file = File.createTempFile("cryptoInfo", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), ("<CryptoInfo>" + elements + "</CryptoInfo>").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void symmetricKeysAndCiphers() throws Exception {
        // The one-argument generateKey makes a fresh SM4 key. The overload that takes bytes
        // rebuilds a key from them, and decrypting with the rebuilt key shows that the two keys
        // match.
        Key key = session.generateKey(new Mechanism(Mechanism.SM4));
        Mechanism ecb = new Mechanism(Mechanism.SM4_ECB);
        byte[] encrypted = session.encrypt(ecb, key, MESSAGE);
        assertFalse(Arrays.equals(MESSAGE, encrypted));
        Key sameKey = session.generateKey(new Mechanism(Mechanism.SM4), key.getEncoded());
        assertArrayEquals(MESSAGE, session.decrypt(ecb, sameKey, encrypted));

        // CBC uses an all-zero 16-byte IV. The same mechanism, and so the same IV, is used for
        // encrypting and decrypting, which is why the round trip works.
        Mechanism cbc = new Mechanism(Mechanism.SM4_CBC, new IvParameterSpec(new byte[16]));
        ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
        // The stream forms write their result into the output stream instead of returning it.
        session.encrypt(cbc, key, new ByteArrayInputStream(MESSAGE), encryptedStream);
        ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
        session.decrypt(cbc, key, new ByteArrayInputStream(encryptedStream.toByteArray()), decryptedStream);
        assertArrayEquals(MESSAGE, decryptedStream.toByteArray());
    }

    @Test
    public void providerAndDevice() throws Exception {
        // Both subclasses run this job, so these values must be the same whether the card is on or
        // off.
        assertEquals(BC.getName(), session.getProviderName());
        assertEquals(session.getProviderName(), session.getProvider().getName());
        assertEquals("JCARD_LIB", session.getDeviceName());
        assertEquals(3, session.getDeviceType());
        assertTrue(session.useJniNativeOperation());
        assertTrue(session.checkIdleTest());
    }

    @Test
    public void sm2SignAndVerify() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        byte[] signature = session.sign(SM3_SM2, keyPair.getPrivate(), MESSAGE);
        // sign returns SM2 signatures as raw r|s, 32 bytes each. verify accepts the DER form made
        // by toDER as well, as the stream call below shows.
        assertEquals(64, signature.length);
        assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), MESSAGE, signature));
        assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), toDER(signature)));
        assertFalse(session.verify(SM3_SM2, keyPair.getPublic(), CHANGED, signature));

        byte[] streamSignature = session.sign(SM3_SM2, keyPair.getPrivate(), new ByteArrayInputStream(MESSAGE));
        assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), MESSAGE, streamSignature));

        // with the compatibility switch on, a signature over SM3(M) without Z verifies from a stream too
        byte[] withoutZ = session.signByHash(SM3_SM2, keyPair.getPrivate(), MessageDigest.getInstance("SM3", BC).digest(MESSAGE));
        // The property is cleared in finally so the switch can't leak into other jobs in the same
        // JVM, even if the assertion fails.
        System.setProperty("cfca.sadk.compatibleSM2WithoutZ", "true");
        try {
            assertTrue(session.verify(SM3_SM2, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), withoutZ));
        } finally {
            System.clearProperty("cfca.sadk.compatibleSM2WithoutZ");
        }

        // BouncyCastle's SM3withSM2 (default user id) verifies it: Z and SM3(Z|M) are the standard ones
        Signature verifier = Signature.getInstance("SM3withSM2", BC);
        // The public key is rebuilt from its X.509 encoding, so BouncyCastle's own key class does
        // the check.
        verifier.initVerify(java.security.KeyFactory.getInstance("EC", BC)
                .generatePublic(new java.security.spec.X509EncodedKeySpec(keyPair.getPublic().getEncoded())));
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(toDER(signature)));

        // Any 32 bytes serve as the hash. Changing the first byte from 7 to 8 must make
        // verifyByHash return false.
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 7);
        byte[] hashSignature = session.signByHash(SM3_SM2, keyPair.getPrivate(), hash);
        assertTrue(session.verifyByHash(SM3_SM2, keyPair.getPublic(), hash, hashSignature));
        hash[0] = 8;
        assertFalse(session.verifyByHash(SM3_SM2, keyPair.getPublic(), hash, hashSignature));
        // 20 bytes is not the 32-byte SM3 length, so signByHash refuses it.
        assertThrows(PKIException.class, () -> session.signByHash(SM3_SM2, keyPair.getPrivate(), new byte[20]));
    }

    @Test
    public void sm2KeysFromOutsideAndFromKeyBytes() throws Exception {
        // A key pair made by BouncyCastle outside the session must still sign and verify through
        // it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        KeyPair outside = generator.generateKeyPair();
        byte[] signature = session.sign(SM3_SM2, outside.getPrivate(), MESSAGE);
        assertTrue(session.verify(SM3_SM2, outside.getPublic(), MESSAGE, signature));

        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        GMTPrivateKey privateKey = (GMTPrivateKey) keyPair.getPrivate();
        GMTPublicKey publicKey = (GMTPublicKey) keyPair.getPublic();
        byte[] xy = org.bouncycastle.util.Arrays.concatenate(publicKey.getPubXByBytes(), publicKey.getPubYByBytes());
        // The private key is given once as bare D and once as its full encoding. The public key is
        // built once from raw xy and once from its encoding. Every combination must verify.
        for (byte[] priKeyData : new byte[][] { privateKey.getDByBytes(), privateKey.getEncoded() }) {
            byte[] keySignature = session.sign(SM3_SM2, SM2CardKeyHelper.buildExternalPrivateKey(priKeyData), MESSAGE);
            assertTrue(session.verify(SM3_SM2, SM2CardKeyHelper.buildExternalPublicKey(xy), MESSAGE, keySignature));
            assertTrue(session.verify(SM3_SM2, SM2CardKeyHelper.buildExternalPublicKey(publicKey.getEncoded()), MESSAGE,
                    keySignature));
        }
    }

    @Test
    public void sm2EncryptAndDecrypt() throws Exception {
        KeyPair keyPair = session.generateKeyPair(SM2, 256);
        byte[] asn1 = session.encrypt(SM2, keyPair.getPublic(), MESSAGE);
        // By default, array encryption returns an ASN.1-encoded ciphertext.
        assertTrue(ASN1SM2Cipher.isASN1EncryptType(asn1));
        byte[] c1c3c2 = new ASN1SM2Cipher(asn1, 1).getEncryptedBytes(4);
        // Raw C1C3C2 is 96 bytes longer than the message: C1 is a 64-byte point with no prefix, C3
        // is a 32-byte SM3 value, and C2 has the same length as the message.
        assertEquals(MESSAGE.length + 96, c1c3c2.length);
        // decrypt must accept the ASN.1 form and the raw forms from getEncryptedBytes(4) and
        // getEncryptedBytes(16).
        for (byte[] encrypted : new byte[][] { asn1, c1c3c2, new ASN1SM2Cipher(asn1, 1).getEncryptedBytes(16) }) {
            assertArrayEquals(MESSAGE, session.decrypt(SM2, keyPair.getPrivate(), encrypted));
        }

        // BouncyCastle's SM2 engine reads the raw C1C3C2 with the key's D
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(((GMTPrivateKey) keyPair.getPrivate()).getD(),
                new ECDomainParameters(CustomNamedCurves.getByName("sm2p256v1"))));
        // BouncyCastle expects C1 to start with the uncompressed-point byte 04, which the raw form
        // leaves out.
        byte[] withPrefix = org.bouncycastle.util.Arrays.prepend(c1c3c2, (byte) 4);
        assertArrayEquals(MESSAGE, engine.processBlock(withPrefix, 0, withPrefix.length));

        ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
        session.encrypt(SM2, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), encryptedStream);
        ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
        session.decrypt(SM2, keyPair.getPrivate(), new ByteArrayInputStream(encryptedStream.toByteArray()),
                decryptedStream);
        assertArrayEquals(MESSAGE, decryptedStream.toByteArray());

        // streams that hand their data over in two reads
        ByteArrayOutputStream encryptedInParts = new ByteArrayOutputStream();
        // The first read of these streams returns only half the data, so encrypt and decrypt must
        // keep reading until end of stream. If they stopped early, the round trip would fail.
        session.encrypt(SM2, keyPair.getPublic(), inTwoReads(MESSAGE), encryptedInParts);
        ByteArrayOutputStream decryptedInParts = new ByteArrayOutputStream();
        session.decrypt(SM2, keyPair.getPrivate(), inTwoReads(encryptedInParts.toByteArray()), decryptedInParts);
        assertArrayEquals(MESSAGE, decryptedInParts.toByteArray());

        // 95 bytes is one short of the 96-byte overhead, too short to hold even an empty message.
        assertThrows(PKIException.class, () -> session.decrypt(SM2, keyPair.getPrivate(), new byte[95]));
        // Index 70 falls in C3, bytes 64 to 95, so the flipped bit must make the integrity check
        // fail.
        c1c3c2[70] ^= 1;
        assertThrows(PKIException.class, () -> session.decrypt(SM2, keyPair.getPrivate(), c1c3c2));
    }

    @Test
    public void rsaSignAndVerify() throws Exception {
        for (int bits : new int[] { 1024, 2048 }) {
            KeyPair keyPair = session.generateKeyPair(new Mechanism(Mechanism.RSA), bits);
            // The modulus bit length shows that the key has the requested size.
            assertEquals(bits, ((java.security.interfaces.RSAPublicKey) keyPair.getPublic()).getModulus().bitLength());
            rsaSignAndVerify(keyPair);
        }
        // An RSA key from the JDK, made outside the session, must also work.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsaSignAndVerify(generator.generateKeyPair());
    }

    /**
     * CardOnSessionTest also calls this for its card-held key. Because PKCS#1 v1.5 signing is
     * deterministic, signByHash over the SHA-256 digest must give the same bytes as sign over the
     * message.
     */
    static void rsaSignAndVerify(KeyPair keyPair) throws Exception {
        byte[] signature = session.sign(SHA256_RSA, keyPair.getPrivate(), MESSAGE);
        assertTrue(session.verify(SHA256_RSA, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), signature));
        assertFalse(session.verify(SHA256_RSA, keyPair.getPublic(), CHANGED, signature));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));

        byte[] sha1Signature = session.sign(SHA1_RSA, keyPair.getPrivate(), new ByteArrayInputStream(MESSAGE));
        assertTrue(session.verify(SHA1_RSA, keyPair.getPublic(), MESSAGE, sha1Signature));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        assertArrayEquals(signature, session.signByHash(SHA256_RSA, keyPair.getPrivate(), hash));
        assertTrue(session.verifyByHash(SHA256_RSA, keyPair.getPublic(), hash, signature));
        // 20 bytes is the SHA-1 length, not SHA-256, so signByHash refuses it for SHA256_RSA.
        assertThrows(PKIException.class, () -> session.signByHash(SHA256_RSA, keyPair.getPrivate(), new byte[20]));
    }

    @Test
    public void rsaEncryptAndDecrypt() throws Exception {
        KeyPair keyPair = session.generateKeyPair(new Mechanism(Mechanism.RSA), 1024);
        byte[] encrypted = session.encrypt(RSA_PKCS, keyPair.getPublic(), MESSAGE);
        assertArrayEquals(MESSAGE, session.decrypt(RSA_PKCS, keyPair.getPrivate(), encrypted));
        // The JDK's PKCS#1 decryption reads the session's ciphertext, which shows the formats
        // match.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));

        ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
        session.encrypt(RSA_PKCS, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), encryptedStream);
        ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
        session.decrypt(RSA_PKCS, keyPair.getPrivate(), new ByteArrayInputStream(encryptedStream.toByteArray()),
                decryptedStream);
        assertArrayEquals(MESSAGE, decryptedStream.toByteArray());

        // A 1024-bit key is 128 bytes, and PKCS#1 v1.5 needs 11 bytes of overhead. So 117 bytes is
        // the most it can encrypt, and 118 must be refused.
        assertThrows(PKIException.class, () -> session.encrypt(RSA_PKCS, keyPair.getPublic(), new byte[128 - 10]));
    }

    @Test
    public void eccKeyPairsByCurve() throws Exception {
        // A null curve name must give secp256r1. Curves are compared by order and generator rather
        // than with equals on the specs, because two key classes need not share one
        // ECParameterSpec object.
        for (String curveName : new String[] { null, "secp256k1" }) {
            KeyPair keyPair = session.generateKeyPair(new Mechanism(Mechanism.ECC, null, curveName), 256);
            java.security.spec.ECParameterSpec params = ((java.security.interfaces.ECPublicKey) keyPair.getPublic())
                    .getParams();
            java.security.spec.ECParameterSpec expected = ((java.security.interfaces.ECPublicKey) generateEC(
                    curveName == null ? "secp256r1" : curveName).getPublic()).getParams();
            assertEquals(expected.getOrder(), params.getOrder());
            assertEquals(expected.getGenerator(), params.getGenerator());
        }
        // secp384r1 at 384 bits is refused with PKIException.
        assertThrows(PKIException.class,
                () -> session.generateKeyPair(new Mechanism(Mechanism.ECC, null, "secp384r1"), 384));
    }

    @Test
    public void eccSignAndVerify() throws Exception {
        KeyPair keyPair = session.generateKeyPair(new Mechanism(Mechanism.ECC), 256);
        byte[] signature = session.sign(SHA256_ECDSA, keyPair.getPrivate(), MESSAGE);
        assertTrue(session.verify(SHA256_ECDSA, keyPair.getPublic(), MESSAGE, signature));
        // Unlike SM2, sign returns ECDSA signatures in DER, as the BouncyCastle check below needs.
        // verify also takes raw r|s made by toRaw.
        assertTrue(session.verify(SHA256_ECDSA, keyPair.getPublic(), new ByteArrayInputStream(MESSAGE), toRaw(signature)));
        // ECDSA over a changed message may either return false or throw, so both outcomes count as
        // a rejection.
        assertRejected(() -> session.verify(SHA256_ECDSA, keyPair.getPublic(), CHANGED, signature));
        Signature verifier = Signature.getInstance("SHA256withECDSA", BC);
        verifier.initVerify(keyPair.getPublic());
        verifier.update(MESSAGE);
        assertTrue(verifier.verify(signature));

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(MESSAGE);
        byte[] streamSignature = session.sign(SHA256_ECDSA, keyPair.getPrivate(), new ByteArrayInputStream(MESSAGE));
        // A signature made from a stream verifies against the SHA-256 digest of the same bytes.
        assertTrue(session.verifyByHash(SHA256_ECDSA, keyPair.getPublic(), hash, streamSignature));

        KeyPair outside = generateEC("secp256r1");
        // signByHash with an outside key must agree with verify over the whole message.
        byte[] hashSignature = session.signByHash(SHA256_ECDSA, outside.getPrivate(), hash);
        assertTrue(session.verify(SHA256_ECDSA, outside.getPublic(), MESSAGE, hashSignature));

        // Encryption with the ECC mechanism is refused with PKIException.
        assertThrows(PKIException.class, () -> session.encrypt(new Mechanism(Mechanism.ECC), keyPair.getPublic(), MESSAGE));
    }

    static KeyPair generateEC(String curveName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec(curveName));
        return generator.generateKeyPair();
    }

    /** a changed message verifies false or fails */
    static void assertRejected(java.util.concurrent.Callable<Boolean> verification) {
        // A true result, or any exception other than PKIException, fails the test.
        try {
            assertFalse(verification.call());
        } catch (Exception e) {
            assertTrue(e instanceof PKIException);
        }
    }

    /** a stream whose first read gives the first half of data only */
    static java.io.InputStream inTwoReads(byte[] data) {
        // SequenceInputStream returns data from one inner stream per read, so the first read stops
        // at data.length / 2. With an odd length, such as 7, the halves are 3 and 4 bytes.
        return new java.io.SequenceInputStream(new ByteArrayInputStream(data, 0, data.length / 2),
                new ByteArrayInputStream(data, data.length / 2, data.length - data.length / 2));
    }

    /** raw r | s to DER SEQUENCE { r, s } */
    static byte[] toDER(byte[] rawRS) throws Exception {
        ASN1EncodableVector vector = new ASN1EncodableVector();
        // Each 32-byte half is read as an unsigned integer, so a set top bit does not make it
        // negative. The input must hold at least 64 bytes.
        vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawRS, 0, 32))));
        vector.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rawRS, 32, 64))));
        return new DERSequence(vector).getEncoded("DER");
    }

    /** DER SEQUENCE { r, s } to raw r | s */
    static byte[] toRaw(byte[] der) {
        ASN1Sequence sequence = ASN1Sequence.getInstance(der);
        // Each value is left-padded to 32 bytes, which removes DER's sign byte and its trimming of
        // leading zeros, so the result is 64 bytes; a value that needs more than 32 bytes makes
        // asUnsignedByteArray throw.
        return org.bouncycastle.util.Arrays.concatenate(
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(sequence.getObjectAt(0)).getValue()),
                BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(sequence.getObjectAt(1)).getValue()));
    }
}
