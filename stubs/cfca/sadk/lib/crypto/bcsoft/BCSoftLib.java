/*
 * Stand-in for the SADK's software library cfca.sadk.lib.crypto.bcsoft.BCSoftLib, handing on to
 * BouncyCastle: symmetric keys and ciphers (any BouncyCastle transformation named by the
 * mechanism, an AlgorithmParameterSpec such as an IvParameterSpec as its param), SM2 key pairs,
 * SM2 signatures over a given hash e (raw r | s) and SM2 encryption (raw C1C3C2, C1 = X | Y).
 * Members of Session that nothing here calls refuse with PKIException.
 */
package cfca.sadk.lib.crypto.bcsoft;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public final class BCSoftLib implements Session {

    private static final BCSoftLib SINGLETON = new BCSoftLib();

    private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(CustomNamedCurves.getByName("sm2p256v1"));

    private final Provider provider = new BouncyCastleProvider();

    private final SecureRandom random = new SecureRandom();

    private BCSoftLib() {
    }

    public static BCSoftLib INSTANCE() {
        return SINGLETON;
    }

    public Key generateKey(Mechanism mechanism) throws PKIException {
        try {
            return KeyGenerator.getInstance(keyAlgorithm(mechanism), provider).generateKey();
        } catch (GeneralSecurityException e) {
            throw new PKIException("BCSoftLib generateKey failure: " + mechanism, e);
        }
    }

    public Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
        try {
            return new SecretKeySpec(keyData, keyAlgorithm(mechanism));
        } catch (IllegalArgumentException e) {
            throw new PKIException("BCSoftLib generateKey failure: " + mechanism, e);
        }
    }

    public KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
        // This stub makes only SM2 key pairs and refuses any other mechanism with PKIException,
        // while the SADK's BCSoftLib also generates RSA key pairs in software.
        checkMechanism(mechanism, Mechanism.SM2);
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2_DOMAIN, random));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        BigInteger d = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
        GMTPrivateKey privateKey = new GMTPrivateKey(d, null);
        return new KeyPair(privateKey.getSM2PublicKey(), privateKey);
    }

    public byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
        checkMechanism(mechanism, Mechanism.SM3_SM2);
        try {
            SM2Signer signer = new HashSM2Signer(hashValue);
            signer.init(true, new ParametersWithRandom(privateParameters(priKey), random));
            return signer.generateSignature();
        } catch (Exception e) {
            throw new PKIException("BCSoftLib SM2 signByHash failure", e);
        }
    }

    public boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData)
            throws PKIException {
        checkMechanism(mechanism, Mechanism.SM3_SM2);
        SM2Signer signer = new HashSM2Signer(hashValue);
        signer.init(false, publicParameters(pubKey));
        return signer.verifySignature(signData);
    }

    public byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
        try {
            if (Mechanism.SM2.equals(mechanism.getMechanismType())) {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(true, new ParametersWithRandom(publicParameters((PublicKey) key), random));
                byte[] c1c3c2 = engine.processBlock(sourceData, 0, sourceData.length);
                return Arrays.copyOfRange(c1c3c2, 1, c1c3c2.length);
            }
            return cipher(Cipher.ENCRYPT_MODE, mechanism, key).doFinal(sourceData);
        } catch (Exception e) {
            throw new PKIException("BCSoftLib encrypt failure: " + mechanism, e);
        }
    }

    public byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
        try {
            if (Mechanism.SM2.equals(mechanism.getMechanismType())) {
                SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
                engine.init(false, privateParameters((PrivateKey) key));
                byte[] c1c3c2 = Arrays.prepend(encryptData, (byte) 0x04);
                return engine.processBlock(c1c3c2, 0, c1c3c2.length);
            }
            return cipher(Cipher.DECRYPT_MODE, mechanism, key).doFinal(encryptData);
        } catch (Exception e) {
            throw new PKIException("BCSoftLib decrypt failure: " + mechanism, e);
        }
    }

    public void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out) throws PKIException {
        transform(Cipher.ENCRYPT_MODE, mechanism, key, sourceStream, out);
    }

    public void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out) throws PKIException {
        transform(Cipher.DECRYPT_MODE, mechanism, key, encryptStream, out);
    }

    /**
     * This stub refuses every signature over source data, while the SADK's BCSoftLib computes such
     * signatures in software, for example SM3withSM2 or SHA256withRSA.
     */
    public byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
        throw notProvided("sign");
    }

    public byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
        throw notProvided("sign");
    }

    /**
     * This stub refuses every verification over source data, while the SADK's BCSoftLib checks
     * such signatures in software.
     */
    public boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException {
        throw notProvided("verify");
    }

    public boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
            throws PKIException {
        throw notProvided("verify");
    }

    public PublicKey exportEncPublicKey() throws PKIException {
        throw notProvided("exportEncPublicKey");
    }

    public boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
        throw notProvided("importSM2KeyPair");
    }

    public boolean checkIdleTest() {
        return true;
    }

    public Provider getProvider() {
        return provider;
    }

    public String getProviderName() {
        return provider.getName();
    }

    public String getDeviceName() {
        return "BCSoftLib";
    }

    public int getDeviceType() {
        return 0;
    }

    public boolean useJniNativeOperation() {
        return false;
    }

    private void transform(int mode, Mechanism mechanism, Key key, InputStream in, OutputStream out)
            throws PKIException {
        try {
            Cipher cipher = cipher(mode, mechanism, key);
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) > 0) {
                byte[] part = cipher.update(buffer, 0, length);
                if (part != null) {
                    out.write(part);
                }
            }
            out.write(cipher.doFinal());
        } catch (GeneralSecurityException | IOException e) {
            throw new PKIException("BCSoftLib stream cipher failure: " + mechanism, e);
        }
    }

    private Cipher cipher(int mode, Mechanism mechanism, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(mechanism.getMechanismType(), provider);
        if (mechanism.getParam() instanceof AlgorithmParameterSpec) {
            cipher.init(mode, key, (AlgorithmParameterSpec) mechanism.getParam(), random);
        } else {
            cipher.init(mode, key, random);
        }
        return cipher;
    }

    private static String keyAlgorithm(Mechanism mechanism) {
        String type = mechanism.getMechanismType();
        int slash = type.indexOf('/');
        return slash < 0 ? type : type.substring(0, slash);
    }

    private static void checkMechanism(Mechanism mechanism, String type) throws PKIException {
        if (!type.equals(mechanism.getMechanismType())) {
            throw new PKIException("BCSoftLib stand-in: " + mechanism + " is not provided");
        }
    }

    private static PKIException notProvided(String operation) {
        return new PKIException("BCSoftLib stand-in: " + operation + " is not provided");
    }

    private static ECPrivateKeyParameters privateParameters(PrivateKey key) throws PKIException {
        if (!(key instanceof GMTPrivateKey) || ((GMTPrivateKey) key).getD() == null) {
            throw new PKIException("BCSoftLib SM2 requires a GMTPrivateKey with its D");
        }
        return new ECPrivateKeyParameters(((GMTPrivateKey) key).getD(), SM2_DOMAIN);
    }

    private static ECPublicKeyParameters publicParameters(PublicKey key) throws PKIException {
        if (!(key instanceof GMTPublicKey)) {
            throw new PKIException("BCSoftLib SM2 requires a GMTPublicKey");
        }
        GMTPublicKey gmtKey = (GMTPublicKey) key;
        return new ECPublicKeyParameters(SM2_DOMAIN.getCurve().createPoint(gmtKey.getPubX(), gmtKey.getPubY()),
                SM2_DOMAIN);
    }

    /**
     * SM2 signer over a given e = SM3(Z | M): BouncyCastle's SM2Signer takes e from calculateE.
     */
    private static final class HashSM2Signer extends SM2Signer {

        private final byte[] hashValue;

        HashSM2Signer(byte[] hashValue) {
            super(PlainDSAEncoding.INSTANCE);
            this.hashValue = hashValue;
        }

        @Override
        protected BigInteger calculateE(BigInteger n, byte[] message) {
            return new BigInteger(1, hashValue);
        }
    }
}
