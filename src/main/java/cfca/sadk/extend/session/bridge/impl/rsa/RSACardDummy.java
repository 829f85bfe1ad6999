/*
 * Runs RSA signing, verification, encryption and decryption in software through native JNI calls,
 * behind the IExtendRSA interface that a card-backed session would implement. Each operation first
 * converts the caller's key into an RSACardDummyPublicKey or RSACardDummyPrivateKey, which
 * supplies the modulus length in bytes and the encoded key bytes that the native calls take. The
 * operation then checks input lengths against that modulus and adds or strips PKCS#1 padding
 * through RSACardP1Decoder. The raw RSA step runs in JNIRSA. Every failure is logged and rethrown
 * as a CryptoException, and the digest helpers delegate to RSACardHashHelper.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendRSA;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.jni.JNIRSA;
import cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

/**
 * Has no mutable instance state, since its three fields are final constants, so one shared
 * instance can serve every caller.
 */
public final class RSACardDummy implements IExtendRSA {

    /**
     * Holder class whose static field is created when Dummy is first initialized, giving a lazily
     * built shared instance.
     */
    public static class Dummy {
        public static final RSACardDummy INSTANCE = new RSACardDummy();
    }

    /** 杂凑最少长度 */
    private final int minHashLength = 16;
    /** sequence的ASN1首字节标签值 */
    private final int sequenceAsn1Tag = 48;
    /** PKCS1最少补位长度 */
    private final int minPaddingLength = 11;

    /**
     * Asks the native library for a key pair of bitLength bits and wraps both halves in the dummy
     * key types, so later calls can skip conversion.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage)
            throws CryptoException {
        // Exception and Throwable are caught separately so that Errors raised by native code, such
        // as linkage failures, also reach callers as CryptoException.
        try {
            KeyPair keypair = JNIRSA.RSAGenerateKeyPair(bitLength);
            return new KeyPair(new RSACardDummyPublicKey((RSAPublicKey) keypair.getPublic()),
                    new RSACardDummyPrivateKey((RSAPrivateCrtKey) keypair.getPrivate()));
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
            throw new CryptoException("RSACardDummy generateKeyPair failure", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("RSACardDummy generateKeyPair failure", e);
            throw new CryptoException("RSACardDummy generateKeyPair failure", e);
        }
    }

    /**
     * Signs a DER DigestInfo that is already built: it is checked, PKCS#1 padded to the modulus
     * length, and then raised to the private exponent natively.
     */
    @Override
    public final byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException {
        RSACardDummyPrivateKey dummyPrivateKey = convertPrivateKey(privateKey);
        //2.整理计算参数
        int moduleLength = dummyPrivateKey.moduleBytesLength;
        // Null and empty input get a "missing" message, kept apart from the malformed-input
        // message below.
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            throw new CryptoParameterException("RSACardDummy signByHash missing hashValue");
        }
        // A DigestInfo is an ASN.1 SEQUENCE, so its first byte must be tag 48 (0x30), and anything
        // under 16 bytes is rejected as too short to hold one.
        if (digestInfoBytes.length < minHashLength
                || digestInfoBytes[0] != sequenceAsn1Tag) {
            throw new CryptoParameterException("RSACardDummy signByHash invalid hashValue: " + DataHelper.dump4KPartData(digestInfoBytes));
        }
        // PKCS#1 v1.5 needs at least 11 bytes of overhead (two header bytes, at least eight
        // padding bytes and a zero separator). For a 256-byte modulus the limit is 245, and a
        // 51-byte SHA-256 DigestInfo fits.
        int limitLength = moduleLength - minPaddingLength;
        if (digestInfoBytes.length > limitLength) {
            throw new CryptoParameterException("RSACardDummy signByHash invalid hashLength: " + digestInfoBytes.length + ",limitLength=" + limitLength);
        }

        //3.PKCS1填充
        byte[] pkcs1Encoding;
        try {
            // The flag is true here and in verifyByHash and false in encrypt and decrypt, so each
            // pair pads and unpads the same way.
            pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(digestInfoBytes, moduleLength, true);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy signByHash PKCS1Padding encode failure, digestInfoBytes={},moduleLength={}",
                    DataHelper.dump4KPartData(digestInfoBytes), moduleLength, e);
            throw new CryptoException("RSACardDummy signByHash PKCS1Padding encode failure", e);
        }

        //4.按密钥运算
        byte[] signData = new byte[dummyPrivateKey.moduleBytesLength];
        boolean operationResult;
        try {
            // The encoded key bytes and the private key reference both go to the native call,
            // which writes its result into signData.
            operationResult = JNIRSA.dowithPrivateKey(pkcs1Encoding, dummyPrivateKey.jniEncodedBytes, signData, dummyPrivateKey.getPrivateKeyRef());
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy signByHash failure, pkcs1Encoding={},dummyPrivateKey={}",
                    DataHelper.dump4KPartData(pkcs1Encoding), dummyPrivateKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy signByHash failure", e);
        }
        // A false return from native code is treated as a failure just like an exception, so a
        // partly filled signData is never returned.
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSACardDummy signByHash failure,operationResult={}, pkcs1Encoding={},dummyPrivateKey={}",
                    operationResult, DataHelper.dump4KPartData(pkcs1Encoding), dummyPrivateKey.dumpPublicKey());
            throw new CryptoException("RSACardDummy signByHash failure: operationResult=" + operationResult);
        }
        return signData;
    }

    /**
     * Checks digestInfoBytes by the same rules as signByHash, then checks that the signature is
     * exactly one modulus long before any native work is done.
     */
    @Override
    public final boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException {
        RSACardDummyPublicKey dummyPublicKey = convertPublicKey(publicKey);
        //2.整理计算参数
        int moduleLength = dummyPublicKey.moduleBytesLength;
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            throw new CryptoParameterException("RSACardDummy verifyByHash missing hashValue");
        }
        if (digestInfoBytes.length < minHashLength
                || digestInfoBytes[0] != sequenceAsn1Tag) {
            throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashValue: " + DataHelper.dump4KPartData(digestInfoBytes));
        }
        int limitLength = moduleLength - minPaddingLength;
        if (digestInfoBytes.length > limitLength) {
            throw new CryptoParameterException("RSACardDummy verifyByHash invalid hashLength: " + digestInfoBytes.length + ",limitLength=" + limitLength);
        }
        if (signData == null || signData.length == 0) {
            throw new CryptoParameterException("RSACardDummy verifyByHash missing signedData");
        }
        // A 256-byte modulus accepts only a 256-byte signature. Shorter forms without leading
        // zeros are rejected rather than left-padded.
        if (signData.length != moduleLength) {
            throw new CryptoParameterException("RSACardDummy verifyByHash invalid signedLength: "
                    + signData.length + ",moduleLength=" + moduleLength);
        }

        //3.按密钥运算
        byte[] decryptData = new byte[moduleLength];
        boolean operationResult;
        try {
            // This public-key operation goes through cryptokit.jni.JNIRSA, not the JNIRSA class
            // imported for the private-key path. It recovers the padded block from the signature.
            operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(signData, dummyPublicKey.jniEncodedBytes, decryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash failure, signData={},dummyPublicKey={}",
                    DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy verifyByHash failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash failure,operationResult={}, pkcs1Encoding={},dummyPublicKey={}",
                    operationResult, DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey());
            throw new CryptoException("RSACardDummy verifyByHash failure: operationResult=" + operationResult);
        }

        //4.PKCS1解码
        byte[] returnDecryptBytes;
        try {
            // Stripping the padding leaves the DigestInfo that was signed. A badly formed block
            // throws here and is wrapped, rather than returning false.
            returnDecryptBytes = RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, true);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash PKCS1Padding decode failure, decryptData={},moduleLength={}, signData={},dummyPublicKey={}",
                    DataHelper.dump4KPartData(decryptData), moduleLength, DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy verifyByHash PKCS1Padding decode failure", e);
        }

        //5.对比原始字节
        boolean verifyResult = Arrays.equals(digestInfoBytes, returnDecryptBytes);
        // A mismatch is logged but reported as false, not thrown, so callers must check the return
        // value.
        if (!verifyResult) {
            LoggerManager.exceptionLogger.error("RSACardDummy verifyByHash returnFalse, digestInfoBytes={},decryptData={}, signData={},dummyPublicKey={}",
                    DataHelper.dump4KPartData(digestInfoBytes), DataHelper.dump4KPartData(decryptData)
                    , DataHelper.dump4KPartData(signData), dummyPublicKey.dumpPublicKey());
        }
        return verifyResult;
    }

    /**
     * Encrypts at most modulus minus 11 bytes with PKCS#1 padding under the public key. The output
     * is always one modulus long.
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        RSACardDummyPublicKey dummyPublicKey = convertPublicKey(publicKey);
        //2.整理计算参数
        int moduleLength = dummyPublicKey.moduleBytesLength;
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("RSACardDummy encrypt missing sourceData");
        }
        // For a 128-byte (1024-bit) modulus, up to 117 bytes of plaintext are accepted and 118 are
        // rejected.
        int limitLength = moduleLength - minPaddingLength;
        if (sourceData.length > limitLength) {
            throw new CryptoParameterException("RSACardDummy encrypt invalid sourceLength: " + sourceData.length + ",limitLength=" + limitLength);
        }

        //3.PKCS1填充
        byte[] pkcs1Encoding;
        try {
            // The false flag selects the encryption form of PKCS#1 padding that decrypt expects
            // when it strips padding.
            pkcs1Encoding = RSACardP1Decoder.addPKCS1Padding(sourceData, moduleLength, false);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy encrypt PKCS1Padding encode failure, sourceData={},moduleLength={}",
                    DataHelper.dump4KPartData(sourceData), moduleLength, e);
            throw new CryptoException("RSACardDummy encrypt PKCS1Padding encode failure", e);
        }

        //4.按密钥运算
        byte[] encryptData = new byte[moduleLength];
        boolean operationResult;
        try {
            // This call uses the same cryptokit.jni.JNIRSA public-key entry point as verifyByHash.
            operationResult = cryptokit.jni.JNIRSA.dowithPublicKey(pkcs1Encoding, dummyPublicKey.jniEncodedBytes, encryptData);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy encrypt failure, pkcs1Encoding={},dummyPublicKey={}",
                    DataHelper.dump4KPartData(pkcs1Encoding), dummyPublicKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy encrypt failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSACardDummy encrypt failure, operationResult={},pkcs1Encoding={},dummyPublicKey={}",
                    operationResult, DataHelper.dump4KPartData(pkcs1Encoding), dummyPublicKey.dumpPublicKey());
            throw new CryptoException("RSACardDummy encrypt: operationResult=" + operationResult);
        }
        return encryptData;
    }

    /**
     * Reverses encrypt. The ciphertext must be exactly one modulus long, is raised to the private
     * exponent natively, and then has its padding removed.
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        RSACardDummyPrivateKey dummyPrivateKey = convertPrivateKey(privateKey);
        //2.整理计算参数
        int moduleLength = dummyPrivateKey.moduleBytesLength;
        if (encryptData == null || encryptData.length == 0) {
            throw new CryptoParameterException("RSACardDummy decrypt missing encryptData");
        }
        // The length check runs before the buffer is allocated, so the native call always gets
        // input and output of equal size.
        if (encryptData.length != moduleLength) {
            throw new CryptoParameterException("RSACardDummy decrypt invalid encryptLength: "
                    + encryptData.length + ",moduleLength=" + moduleLength);
        }

        //3.按密钥运算
        byte[] decryptData = new byte[moduleLength];
        boolean operationResult;
        try {
            operationResult = JNIRSA.dowithPrivateKey(encryptData, dummyPrivateKey.jniEncodedBytes, decryptData, dummyPrivateKey.getPrivateKeyRef());
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy decrypt failure, encryptData={},dummyPrivateKey={}",
                    DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy decrypt failure", e);
        }
        if (!operationResult) {
            LoggerManager.exceptionLogger.error("RSACardDummy decrypt failure, operationResult={},encryptData={},dummyPrivateKey={}",
                    operationResult, DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey());
            throw new CryptoException("RSACardDummy decrypt failure: operationResult=" + operationResult);
        }

        //4.PKCS1解码
        try {
            // The plaintext length comes from the padding decoder, so it can be anything from zero
            // up to modulus minus 11 bytes.
            return RSACardP1Decoder.delPKCS1Padding(decryptData, moduleLength, false);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACardDummy decrypt PKCS1Padding decode failure, decryptData={},moduleLength={},encryptData={},dummyPrivateKey={}",
                    DataHelper.dump4KPartData(decryptData), moduleLength, DataHelper.dump4KPartData(encryptData), dummyPrivateKey.dumpPublicKey(), e);
            throw new CryptoException("RSACardDummy decrypt PKCS1Padding decode failure", e);
        }
    }

    /**
     * 将密钥转换为{@link RSACardDummyPrivateKey}，并返回。
     *
     * @param privateKey 入参密钥，支持{@link RSACardDummyPrivateKey}、{@link RSAPrivateCrtKey}以及普通的{@link RSAPrivateKey}.
     * @return 返回转换后的密钥，返回类型为{@link RSACardDummyPrivateKey}
     * @throws CryptoException 当入参密钥为空、不支持、以及其他转换异常时抛出
     */
    private final RSACardDummyPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
        // Null is rejected with a parameter exception before any type test, so every operation
        // that takes a private key fails the same way.
        if (privateKey == null) {
            throw new CryptoParameterException("missing privateKey");
        }
        //密钥转换
        RSACardDummyPrivateKey outputPrivateKey = null;
        // The checks run from most specific to most general. A dummy key is reused as it is, and a
        // CRT key is wrapped directly.
        if (privateKey instanceof RSACardDummyPrivateKey) {
            //转型为RSACardDummyPrivateKey
            outputPrivateKey = (RSACardDummyPrivateKey) privateKey;
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            //转型为RSACardDummyPrivateKey
            outputPrivateKey = new RSACardDummyPrivateKey((RSAPrivateCrtKey) privateKey);
        } else if (privateKey instanceof RSAPrivateKey) {
            // A non-CRT key is rebuilt as a BouncyCastle CRT key that holds only the modulus and
            // private exponent. The public exponent, primes, prime exponents and coefficient are
            // all set to zero.
            RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
            //转型为BCRSAPrivateCrtKey
            BCRSAPrivateCrtKey crtKey = new BCRSAPrivateCrtKey(new RSAPrivateCrtKeyParameters(
                    rsaKey.getModulus(), BigInteger.ZERO, rsaKey.getPrivateExponent(),
                    BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO));
            //转型为RSACardDummyPrivateKey
            outputPrivateKey = new RSACardDummyPrivateKey(crtKey);
        } else {
            // Any non-RSA private key, such as an EC key, ends here.
            throw new CryptoParameterException("invalid privateKey(required RSAPrivateKey)");
        }
        return outputPrivateKey;
    }

    /**
     * 将密钥转换为{@link RSACardDummyPublicKey}，并返回。
     *
     * @param publicKey 入参密钥，支持{@link RSACardDummyPublicKey}以及普通的{@link RSAPublicKey}
     * @return 返回转换后的密钥，返回类型为{@link RSACardDummyPublicKey}
     * @throws CryptoException 当入参密钥为空、不支持、以及其他转换异常时抛出
     */
    private final RSACardDummyPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        //1.空检查
        if (publicKey == null) {
            // Null is checked first, as for private keys, so verifyByHash and encrypt report a
            // missing key before touching their data.
            throw new CryptoParameterException("missing publicKey");
        }
        //2.密钥转换
        RSACardDummyPublicKey outputPublicKey = null;
        // A dummy key passes through unchanged, and any other RSAPublicKey is wrapped so it gains
        // the modulus length and encoded bytes.
        if (publicKey instanceof RSACardDummyPublicKey) {
            //转型为RSACardDummyPublicKey
            outputPublicKey = (RSACardDummyPublicKey) publicKey;
        } else if (publicKey instanceof RSAPublicKey) {
            //转型为RSACardDummyPublicKey
            outputPublicKey = new RSACardDummyPublicKey((RSAPublicKey) publicKey);
        } else {
            // Non-RSA public keys are rejected with a parameter exception, not a general crypto
            // failure.
            throw new CryptoParameterException("invalid publicKey(required RSAPublicKey)");
        }
        return outputPublicKey;
    }

    /**
     * Reports the device as ready without calling native code, because no card is involved.
     */
    @Override
    public boolean idleTest() throws CryptoException {
        return true;
    }

    /**
     * Accepts any key index and returns it unchanged, because keys here are not stored in card
     * slots.
     */
    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        return keyIndex;
    }

    /**
     * Delegates to RSACardHashHelper. Whatever it returns must still start with tag 48 and be at
     * least 16 bytes long to pass the checks in signByHash and verifyByHash.
     */
    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
    }

    /**
     * Same as the byte-array variant but reads the data from a stream. Whether the stream gets
     * closed is up to RSACardHashHelper.
     */
    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
    }

    /**
     * Wraps a hash the caller has already computed, through RSACardHashHelper, so that it can be
     * passed to signByHash or verifyByHash.
     */
    @Override
    public byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
        return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
    }

}
