/*
 * Performs the SM2 operations in software through the BCSoftLib session rather than a card. Keys
 * are passed through SM2CardKeyHelper, and keys that exist only as card indexes are refused. A
 * PKIException from the library is logged and wrapped in a CryptoException. The SM3 methods build
 * a digest from the session's provider and, when a key is given, feed its Z value before the data.
 * Card-only operations throw, and idleTest reports true.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendSM2;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Dummy for IExtendSM2, implemented in software by the SADK's software library.
 */
public final class SM2CardDummy implements IExtendSM2 {

    /**
     * Holds the shared instance.
     */
    public static class Dummy {

        /**
         * Created when the Dummy class is first initialized; SM2Card sends its SM3 calls to this
         * instance.
         */
        public static final SM2CardDummy INSTANCE = new SM2CardDummy();

    }

    /**
     * Built once and reused for generation, encryption and decryption.
     */
    private static final Mechanism SM2 = new Mechanism(Mechanism.SM2);

    /**
     * Built once and reused for signing and verification.
     */
    private static final Mechanism SM3_SM2 = new Mechanism(Mechanism.SM3_SM2);

    /**
     * Each instance takes the session from BCSoftLib.INSTANCE() once, at construction.
     */
    private final Session softLib = BCSoftLib.INSTANCE();

    /**
     * Always makes a fresh 256-bit pair in software; isExport, keyIndex and keyUsage are not read.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
        try {
            KeyPair keyPair = softLib.generateKeyPair(SM2, 256);
            return new KeyPair(SM2CardKeyHelper.buildPublicKey(keyPair.getPublic()),
                    SM2CardKeyHelper.buildPrivateKey(keyPair.getPrivate()));
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy generateKeyPair failure", e);
            throw new CryptoException("SM2CardDummy generateKeyPair failure", e);
        }
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("SM2CardDummy signByHash missing hashValue");
        }
        try {
            // softKey refuses card-held keys before the library sees them.
            return softLib.signByHash(SM3_SM2, softKey(privateKey), hashValue);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy signByHash failure", e);
            throw new CryptoException("SM2CardDummy signByHash failure", e);
        }
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("SM2CardDummy verifyByHash missing hashValue");
        }
        try {
            return softLib.verifyByHash(SM3_SM2, SM2CardKeyHelper.buildPublicKey(publicKey), hashValue, signValue);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy verifyByHash failure", e);
            throw new CryptoException("SM2CardDummy verifyByHash failure", e);
        }
    }

    @Override
    public byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException {
        // An empty array is allowed and hashes only the Z value, if a key was given.
        if (sourceData == null) {
            throw new CryptoParameterException("SM2CardDummy sm3 missing sourceData");
        }
        MessageDigest digest = sm3Digest(key);
        digest.update(sourceData);
        return digest.digest();
    }

    @Override
    public byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException {
        if (sourceStream == null) {
            throw new CryptoParameterException("SM2CardDummy sm3 missing sourceStream");
        }
        MessageDigest digest = sm3Digest(key);
        byte[] buffer = new byte[4096];
        int length;
        try {
            // Reads in 4096-byte chunks until read returns -1. The stream is not closed here and
            // stays with the caller.
            while ((length = sourceStream.read(buffer)) > 0) {
                digest.update(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new CryptoException("SM2CardDummy sm3 read sourceStream failure", e);
        }
        return digest.digest();
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy encrypt missing sourceData");
        }
        try {
            return softLib.encrypt(SM2, SM2CardKeyHelper.buildPublicKey(publicKey), sourceData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy encrypt failure", e);
            throw new CryptoException("SM2CardDummy encrypt failure", e);
        }
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        if (encryptData == null || encryptData.length == 0) {
            throw new CryptoParameterException("SM2CardDummy decrypt missing encryptData");
        }
        try {
            // softKey runs first, so a card index key fails with a CryptoException before
            // decryption is tried.
            return softLib.decrypt(SM2, softKey(privateKey), encryptData);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("SM2CardDummy decrypt failure", e);
            throw new CryptoException("SM2CardDummy decrypt failure", e);
        }
    }

    @Override
    public PublicKey exportSM2ProtectKey() throws CryptoException {
        // Always throws, because the protect key exists only in a card.
        throw new CryptoException("SM2CardDummy exportSM2ProtectKey failure: the protect key is in a crypto card");
    }

    @Override
    public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {
        throw new CryptoException("SM2CardDummy importSM2EncryptKeyPair failure: key import needs a crypto card");
    }

    @Override
    public boolean idleTest() throws CryptoException {
        // There is no device to test, so the check always passes.
        return true;
    }

    /**
     * @param key SM2密钥，为null时不计算Z值
     * @return 已输入Z值的SM3摘要
     */
    private MessageDigest sm3Digest(GMTKey key) throws CryptoException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SM3", softLib.getProvider());
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException("SM2CardDummy sm3 failure: no SM3", e);
        }
        // With a key, the Z value of its public key is digested first, as SM2 signing hashes Z
        // before the message. A private key supplies its public key through getSM2PublicKey. A
        // null key skips Z and gives plain SM3.
        if (key != null) {
            GMTPublicKey pubKey = key instanceof GMTPrivateKey ? ((GMTPrivateKey) key).getSM2PublicKey()
                    : (GMTPublicKey) key;
            digest.update(pubKey.getDefaultZ());
        }
        return digest;
    }

    /**
     * @return 软件可用的私钥，密码卡内私钥不能用于软件运算
     */
    private static PrivateKey softKey(PrivateKey privateKey) throws CryptoException {
        PrivateKey softKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        // An internal key holds a card index rather than D, so software operations cannot use it.
        if (softKey instanceof SM2CardInternalPrivateKey) {
            throw new CryptoException("SM2CardDummy failure: a key kept in a crypto card needs the card");
        }
        return softKey;
    }
}
