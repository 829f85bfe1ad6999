/*
 * Implements the ECC card interface entirely in software through a BouncyCastle provider instead
 * of a device. Keys are generated on named curves, hashes are signed and verified with raw ECDSA,
 * data is encrypted with ECIES and AES-CBC, and hashing is delegated to ECCCardHashHelper. Keys
 * passed in are converted through ECCCardKeyHelper into the card key types before use. Generated
 * keys are wrapped in those same types and carry the curve id. Each call creates its own Signature
 * or Cipher, so calls share only the provider and the instance held in Dummy.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider;
import cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Dummy for IExtendECC, implemented in software.
 *
 */
public final class ECCCardDummy implements IExtendECC {

    /**
     * Holds the shared instance and the software provider.
     */
    public static class Dummy {

        /**
         * Shared instance, created when the Dummy class is first initialized.
         */
        public static final ECCCardDummy INSTANCE = new ECCCardDummy();

        /**
         * The provider object is passed directly to getInstance, so it does not need to be
         * registered with java.security.Security.
         */
        private static final BouncyCastleProvider SADK_PROVIDER = new BouncyCastleProvider();

    }

    /**
     * Only curveId affects the result; isExport, keyLength and keyUsage are accepted but not read.
     * An unknown curve id throws CryptoException before any key generation.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyLength, int keyUsage, int curveId)
            throws CryptoException {
        // The curve id is formatted as hex once here for the error messages.
        String hexCurveId = NumberHelper.hex(curveId);
        ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);
        if (eccCurveId == null) {
            LoggerManager.exceptionLogger
                    .error("ECCCardDummy generateKeypair failure: invalid curveId={}", hexCurveId);
            throw new CryptoException(
                    "ECCCardDummy generateKeypair failure: invalid curveId=" + hexCurveId);
        }
        try {
            AlgorithmParameterSpec params = new ECNamedCurveGenParameterSpec(
                    eccCurveId.getCurveName());
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("EC", Dummy.SADK_PROVIDER);
            // A new SecureRandom is supplied on each call to seed the generator.
            keyPairGen.initialize(params, new SecureRandom());
            KeyPair keyPair = keyPairGen.generateKeyPair();
            // The casts rely on this provider producing BC EC key classes. Both keys are wrapped
            // with the caller's curveId rather than one read back from the key.
            ECCCardPublicKey pubKey = new ECCCardPublicKey((BCECPublicKey) keyPair.getPublic(),
                    curveId);
            ECCCardExternalPrivateKey priKey = new ECCCardExternalPrivateKey(
                    (BCECPrivateKey) keyPair.getPrivate(), curveId);
            return new KeyPair(pubKey, priKey);
        } catch (NoSuchAlgorithmException e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId={}",
                    hexCurveId);
            throw new CryptoException(
                    "ECCCardDummy generateKeypair failure: NoSuchAlgorithm for curveId=" + hexCurveId,
                    e);
        } catch (InvalidAlgorithmParameterException e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy generateKeypair failure:  InvalidAlgorithmParameter for curveId={}",
                    hexCurveId);
            throw new CryptoException(
                    "ECCCardDummy generateKeypair failure: InvalidAlgorithmParameter for curveId="
                            + hexCurveId,
                    e);
        } catch (Exception e) {
            LoggerManager.exceptionLogger
                    .error("ECCCardDummy generateKeypair failure: curveId={}", hexCurveId);
            throw new CryptoException(
                    "ECCCardDummy generateKeypair failure: curveId=" + NumberHelper.hex(curveId), e);
        }
    }

    /**
     * NONEwithECDSA signs the bytes as given without hashing them, so hashValue must already be a
     * digest. A null or empty hashValue fails with CryptoParameterException before the key is
     * converted.
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy signByHash missing hashValue");
        }
        ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
        boolean operationResult = false;
        byte[] signData = null;
        try {
            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
            ecdsaSigner.initSign(cardKey);
            ecdsaSigner.update(hashValue);
            signData = ecdsaSigner.sign();
            operationResult = true;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy signByHash failure,hashValue={},privateKey={}",
                    DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy signByHash failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy signByHash failure,operationResult={},hashValue={},privateKey={}",
                    operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException(
                    "ECCCardDummy signByHash failure: operationResult=" + operationResult);
        }
        return signData;
    }

    /**
     * Returns true or throws. A signature that does not match makes verify return false, and the
     * check below turns that into a CryptoException rather than a false result. Null or empty hash
     * or signature values are rejected before the key is converted.
     */
    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue)
            throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing hashValue");
        }
        if (signValue == null || signValue.length == 0) {
            throw new CryptoParameterException("ECCCardDummy verifyByHash missing signData");
        }
        ECCCardPublicKey cardKey = convertPublicKey(publicKey);
        boolean operationResult = false;
        try {
            Signature ecdsaSigner = Signature.getInstance("NONEwithECDSA", Dummy.SADK_PROVIDER);
            ecdsaSigner.initVerify(cardKey);
            ecdsaSigner.update(hashValue);
            // NONEwithECDSA treats hashValue as the digest, matching the way signByHash produced
            // the signature.
            operationResult = ecdsaSigner.verify(signValue);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy verifyByHash failure,hashValue={},privateKey={}",
                    DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy verifyByHash failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy verifyByHash failure,operationResult={},hashValue={},privateKey={}",
                    operationResult, DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException(
                    "ECCCardDummy verifyByHash failure: operationResult=" + operationResult);
        }
        return operationResult;
    }

    /**
     * Both hash overloads delegate to ECCCardHashHelper, which decides which mechanisms are
     * supported.
     */
    @Override
    public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceData);
    }

    @Override
    public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceStream);
    }

    /**
     * params are passed unchanged to Cipher.init, so the form they must take is set by the
     * provider's ECIESwithAES-CBC cipher. Empty or null sourceData is rejected with
     * CryptoParameterException.
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params)
            throws CryptoException {
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy encrypt missing sourceData");
        }
        ECCCardPublicKey cardKey = convertPublicKey(publicKey);
        byte[] encryptData = null;
        boolean operationResult = false;
        try {
            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, cardKey, params);
            encryptData = cipher.doFinal(sourceData);
            operationResult = true;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy encrypt failure,sourceDataLength={},publicKey={}",
                    sourceData.length, cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy encrypt failure", e);
        }

        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},sourceDataLength={},publicKey={}",
                    operationResult, sourceData.length, cardKey.dumpPublicKey());
            throw new CryptoException(
                    "ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }
        return encryptData;
    }

    /**
     * Uses the same ECIESwithAES-CBC cipher as encrypt, so eccEncryptData must come from that
     * scheme and params should correspond to those used for encryption. Empty or null input is
     * rejected before the key is converted.
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData,
            AlgorithmParameterSpec params)
            throws CryptoException {
        if (eccEncryptData == null || eccEncryptData.length == 0) {
            throw new CryptoParameterException("ECCCardDummy decrypt missing eccEncryptData");
        }
        ECCCardExternalPrivateKey cardKey = convertPrivateKey(privateKey);
        byte[] decryptData = null;
        boolean operationResult = false;
        try {
            Cipher cipher = Cipher.getInstance("ECIESwithAES-CBC", Dummy.SADK_PROVIDER);
            cipher.init(Cipher.DECRYPT_MODE, cardKey, params);
            decryptData = cipher.doFinal(eccEncryptData);
            operationResult = true;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error(
                    "ECCCardDummy encrypt failure,encryptDataLength={},publicKey={}",
                    eccEncryptData.length, cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCardDummy encrypt failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("ECCCardDummy encrypt failure,operationResult={},encryptDataLength={},publicKey={}",
                    operationResult, eccEncryptData.length, cardKey.dumpPublicKey());
            throw new CryptoException(
                    "ECCCardDummy encrypt failure: operationResult=" + operationResult);
        }
        return decryptData;
    }

    /**
     * No device is involved, so both health checks always report success.
     */
    @Override
    public boolean checkIdleTest() throws CryptoException {
        return true;
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return true;
    }

    /**
     * Software keys have no key storage, so any index is returned unchanged and is not
     * range-checked.
     */
    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        return keyIndex;
    }

    /**
     * The cast assumes ECCCardKeyHelper returns an ECCCardExternalPrivateKey for the key passed
     * in; any other type raises ClassCastException, which is not wrapped in CryptoException.
     */
    private static final ECCCardExternalPrivateKey convertPrivateKey(PrivateKey privateKey)
            throws CryptoException {
        return (ECCCardExternalPrivateKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
    }

    /**
     * Like convertPrivateKey, the cast requires the helper to return an ECCCardPublicKey.
     */
    private final ECCCardPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        return (ECCCardPublicKey) ECCCardKeyHelper.buildPublicKey(publicKey);
    }

}
