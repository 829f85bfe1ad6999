/*
 * Wraps the SM2/ECC operations of a JNISDF native handle behind the ICryptoLinkPartSM2 interface:
 * key pair generation, public and protect key export, encrypted key pair import, internal and
 * external signing, verifying, encrypting and decrypting. Every method follows the same path: log
 * the start, check the Java buffers against the size constants, make exactly one native call, turn
 * any Throwable it raises into a CryptoException, log a nonzero return code, then log the elapsed
 * time. The only state is the two final fields set at construction, and each call is independent
 * of the others. The caller supplies the session handle on every call, and it is passed through
 * unchanged.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartSM2;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * 基于JNI SDF库的SM2接口实现
 */
final class CryptoLinkPartSM2Imp implements ICryptoLinkPartSM2 {

    /**
     * Minimum size of any public key buffer, checked in generateKeyPairECC, exportPublicKeyECC,
     * exportProtectECCKey, externalVerifyECC and externalEncryptECC. Each check is "at least", so
     * a longer array passes and goes to the native call unchanged.
     */
    private static final int PUBLICKEYDATA_LENGTH = 68;
    /**
     * Minimum size of a private key buffer, checked in generateKeyPairECC, externalSignECC and
     * externalDecryptECC. As with the public key, longer arrays are accepted.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 36;
    /**
     * Extra bytes the code reserves between plaintext and ciphertext. The encrypt methods require
     * dataOutput to hold dataLength plus this value. The decrypt methods size the output as
     * dataInput.length minus this value, and internalDecryptECC also uses it as the minimum
     * ciphertext length.
     */
    private static final int ENCRYPT_LENGTH_MIN = 100;
    /**
     * Upper bound used only by the external encrypt and decrypt methods. externalEncryptECC
     * rejects a dataLength above 8192. externalDecryptECC rejects a ciphertext above 8192 + 100 =
     * 8292 bytes. The internal variants apply no such cap.
     */
    private static final int SOURCE_LENGTH_MAX = 8192;
    /**
     * Minimum length of the hashInput array for all four sign and verify methods. It bounds the
     * array itself, not the hashLength argument, which is checked separately against the array
     * length.
     */
    private static final int HASH_LENGTH_MIN = 20;
    /**
     * Signature size. internalSignECC needs signOutput to be at least this long, while
     * internalVerifyECC needs the signature to be exactly this long, so a 65-byte signature is
     * rejected there.
     */
    private static final int SIGN_LENGTH = 64;

    /**
     * Elapsed-time limit in milliseconds, since it is compared with a difference of
     * System.currentTimeMillis values. The comparison is strictly greater, so with a threshold of
     * 200 a call taking exactly 200 ms is logged at info and one taking 201 ms goes to the timeout
     * logger.
     */
    private final long warningTimeThreshold;

    /**
     * Native handle that receives every operation. Each public method makes exactly one call on
     * it, and this class adds no locking around those calls.
     */
    private final JNISDF jnisdf;

    /**
     * Package-private, so only code in this package can build the wrapper. Both values are stored
     * as given. A null jnisdf is not rejected here: the NullPointerException surfaces inside each
     * method's try block and leaves as a CryptoException.
     */
    CryptoLinkPartSM2Imp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * Checks that both output buffers can hold a key and lets the native call fill them. algID and
     * keyBits are forwarded without checks, and the native return code is handed back as is.
     */
    @Override
    public int generateKeyPairECC(final long sessionHandle, final int algID, final int keyBits,
            final byte[] publicKeyData, final byte[] privateKeyData) throws CryptoException {
        // The start time is taken before validation, so costTime also covers the checks and the
        // start log. A call that fails validation throws before any timing is logged.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC generateKeyPairECC Running: sessionHandle={}",
                NumberHelper.hex(sessionHandle));

        // The public key buffer is checked first, so when both buffers are bad the exception names
        // only publicKeyData.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param publicKeyData is null/invalid");
        }
        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed: param privateKeyData is null/invalid");
        }

        // returnResult stays unassigned if the native call throws, so the catch block has to
        // throw; Java's definite-assignment rule would otherwise reject the later reads of it.
        int returnResult;
        try {
            returnResult = jnisdf.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            // Catching Throwable also traps Errors raised at the native boundary, not only
            // exceptions. They are logged with the session handle and rethrown as a
            // CryptoException that keeps the original as its cause, so callers only ever see
            // CryptoException.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpECC generateKeyPairECC failed", e);
        }

        // A nonzero code is only logged, never thrown. The caller must test the returned value to
        // tell success from failure, and the timing log below still runs after a failed call.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC generateKeyPairECC failed, sessionHandle={},returnResult={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult));
        }

        // Exactly one of two logs is written per call: a warning on the timeout logger when the
        // threshold is exceeded, otherwise an info line on the system logger.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC generateKeyPairECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        // The native code goes back unchanged. The key material itself comes back through the
        // caller's arrays, which the native call fills in place.
        return returnResult;
    }

    /**
     * Reads a stored public key identified by keyIndex into the caller's buffer. Only the buffer
     * is checked; keyIndex and algType go to the native call as given and appear in every log
     * line.
     */
    @Override
    public int exportPublicKeyECC(final long sessionHandle, final int keyIndex, final int algType,
            final byte[] publicKeyData) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info(
                "CryptoNativeImpECC exportPublicKeyECC Running: sessionHandle={},keyIndex={},algType={}",
                NumberHelper.hex(sessionHandle), keyIndex, algType);

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed: param publicKeyData is null/invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algType, e);
            throw new CryptoException("CryptoNativeImpECC exportPublicKeyECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportPublicKeyECC failed, sessionHandle={},returnResult={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, algType);
        }

        // The timeout warning repeats keyIndex and algType so that a slow export can be traced to
        // a key slot. The info line leaves them out because the start log already recorded them.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType);
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC exportPublicKeyECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Same flow as exportPublicKeyECC with a single buffer argument, which is checked against the
     * public key size and then filled by the native exportProtectKey call.
     */
    @Override
    public int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC exportProtectKey Running: sessionHandle={}",
                NumberHelper.hex(sessionHandle));

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC exportProtectKey failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC exportProtectKey failed: param publicKeyData is null/invalid");
        }

        int returnResult;

        try {
            // The interface name exportProtectECCKey maps to the native method exportProtectKey,
            // and the log messages use the native name.
            returnResult = jnisdf.exportProtectKey(sessionHandle, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportProtectKey failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpECC exportProtectKey failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC exportProtectKey failed, sessionHandle={},returnResult={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult));
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC exportProtectKey finished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime);
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC exportProtectKey accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Passes an encrypted key pair blob to the native layer for storage under keyIndex. Only null
     * is rejected: no size constant applies to this blob, so an empty array still reaches the
     * native call.
     */
    @Override
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData)
            throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info(
                "CryptoNativeImpECC importEncryptedECCKeyPairs Running: sessionHandle={},keyIndex={}",
                NumberHelper.hex(sessionHandle), keyIndex);

        if (encryptedKeyCipherData == null) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC importEncryptedECCKeyPairs failed: param encryptedKeyCipherData is null/invalid");
            throw new CryptoException(
                    "CryptoNativeImpECC importEncryptedECCKeyPairs failed: param encryptedKeyCipherData is null/invalid");
        }

        int returnResult;

        try {
            returnResult = jnisdf.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
        } catch (Throwable e) {
            // Both error logs hex-dump the whole encrypted blob through Hex.toHexString, so the
            // log line grows with the input. The timeout warning logs only keyIndex.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC importEncryptedECCKeyPairs failed, sessionHandle={},keyIndex={},encryptedKeyCipherData={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(encryptedKeyCipherData), e);
            throw new CryptoException("CryptoNativeImpECC importEncryptedECCKeyPairs failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC importEncryptedECCKeyPairs failed, sessionHandle={},returnResult={},keyIndex={},encryptedKeyCipherData={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(encryptedKeyCipherData));
        }

        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn(
                    "CryptoNativeImpECC importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={},costTime={},keyIndex={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime,
                    keyIndex);
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC importEncryptedECCKeyPairs accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Signs with a key held under keyIndex. The checks run in a fixed order: hashInput must be at
     * least 20 bytes, hashLength must not exceed the array length, and signOutput must have room
     * for a 64-byte signature.
     */
    @Override
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength,
            byte[] signOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info(
                "CryptoNativeImpECC internalSignECC Running: sessionHandle={},keyIndex={}，hashLength={}",
                NumberHelper.hex(sessionHandle), keyIndex, hashLength);

        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashInput is null/invalid");
        }

        // For example, a 32-byte hashInput passes with hashLength 32 but is rejected with
        // hashLength 40, so the native call is never told to read past the array.
        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param hashLength is invalid");
        }

        if (signOutput == null || signOutput.length < SIGN_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed: param signOutput is null/invalid");
        }

        int returnResult;

        // The native call writes the signature into signOutput, which was already checked to be at
        // least 64 bytes.
        try {
            returnResult = jnisdf.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalSignECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpECC internalSignECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalSignECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength);
        }

        long costTime = System.currentTimeMillis() - strTime;

        // Unlike the key and export methods, the timeout warning here is guarded by isWarnEnabled.
        // Its arguments include Hex.toHexString of the hash, so the guard skips that conversion
        // when warnings are off.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalSignECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex,
                        Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC internalSignECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Signs with a private key supplied by the caller. The private key is checked before the hash,
     * and the hash checks match internalSignECC.
     */
    @Override
    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength,
            byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalSignECC Running: sessionHandle={},algID={}",
                NumberHelper.hex(sessionHandle), algID);

        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param privateKeyData is null/invalid");
        }

        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashInput is null/invalid");
        }

        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed: param hashLength is invalid");
        }

        int returnResult;
        try {
            returnResult = jnisdf.externalSignECC(sessionHandle, algID, privateKeyData, hashInput, hashLength,
                    dataOutput);
        } catch (Throwable e) {
            // The private key appears in logs only through NumberHelper.md5; no log line in this
            // method passes the raw key bytes to Hex.toHexString. The hash input is dumped in
            // full.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalSignECC failed, sessionHandle={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData),
                    Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpECC externalSignECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalSignECC failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData),
                    Hex.toHexString(hashInput), hashLength);
        }

        long costTime = System.currentTimeMillis() - strTime;

        // The timeout warning leaves out the private key entirely and keeps only the algorithm,
        // hash and length.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalSignECC finished, sessionHandle={},returnResult={},costTime={}, algID={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID,
                        Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC externalSignECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Verifies a signature with the key held under keyIndex. The hash rules match internalSignECC,
     * but the signature must be exactly 64 bytes, not merely at least 64.
     */
    @Override
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature)
            throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info(
                "CryptoNativeImpECC internalVerifyECC Running: sessionHandle={},keyIndex={}，hashLength={}",
                NumberHelper.hex(sessionHandle), keyIndex, hashLength);

        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashInput is null/invalid");
        }

        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param hashLength is invalid");
        }

        // An exact-length test: a 63-byte or 65-byte array is refused before the native call.
        if (signature == null || signature.length != SIGN_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed: param signature is null/invalid");
        }

        int returnResult;

        try {
            returnResult = jnisdf.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle), keyIndex, Hex.toHexString(hashInput), hashLength,
                    Hex.toHexString(signature), e);
            throw new CryptoException("CryptoNativeImpECC internalVerifyECC failed", e);
        }

        // A nonzero code is logged with the full hash and signature in hex and then returned, so
        // the caller decides how to treat it.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalVerifyECC failed, sessionHandle={},returnResult={},keyIndex={},hashInput={},hashLength={},signature={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, Hex.toHexString(hashInput), hashLength,
                    Hex.toHexString(signature));
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},hashInput={},hashLength={},signature={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex,
                        Hex.toHexString(hashInput), hashLength, Hex.toHexString(signature));
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC internalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Verifies with a public key supplied by the caller. The public key is checked first, then
     * hashInput and hashLength in the same order as the other sign and verify methods.
     */
    @Override
    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength,
            byte[] signature) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalVerifyECC Running: sessionHandle={},algID={}",
                NumberHelper.hex(sessionHandle), algID);

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param publicKeyData is null/invalid");
        }

        if (hashInput == null || hashInput.length < HASH_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashInput is null/invalid");
        }

        if (hashInput.length < hashLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed: param hashLength is invalid");
        }

        int returnResult;

        try {
            returnResult = jnisdf.externalVerifyECC(sessionHandle, algID, publicKeyData, hashInput, hashLength,
                    signature);
        } catch (Throwable e) {
            // Unlike the private key in the external sign and decrypt methods, the public key is
            // hex-dumped in full in the error logs.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle), algID, Hex.toHexString(publicKeyData),
                    Hex.toHexString(hashInput), hashLength, e);
            throw new CryptoException("CryptoNativeImpECC externalVerifyECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},algID={},publicKeyData={},hashInput={},hashLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), algID, Hex.toHexString(publicKeyData),
                    Hex.toHexString(hashInput), hashLength);
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            // Same isWarnEnabled guard as the other hash-logging methods, here skipping two hex
            // conversions, of the public key and the hash.
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalVerifyECC failed, sessionHandle={},returnResult={},costTime={},algID={},publicKeyData={},hashInput={},hashLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID,
                        Hex.toHexString(publicKeyData), Hex.toHexString(hashInput), hashLength);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC externalVerifyECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Encrypts dataLength bytes of dataInput with a key held under keyIndex. The input has no
     * upper size bound here, unlike externalEncryptECC; only the output capacity is derived and
     * checked.
     */
    @Override
    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength,
            byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info(
                "CryptoNativeImpECC internalEncryptECC Running: sessionHandle={},keyIndex={}，dataLength={}",
                NumberHelper.hex(sessionHandle), keyIndex, dataLength);

        if (dataInput == null) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalEncryptECC failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed: param dataInput is null/invalid");
        }

        // dataLength must not exceed the array length. For example, a 16-byte array with
        // dataLength 20 is rejected before the native call can read beyond it.
        if (dataInput.length < dataLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalEncryptECC failed: param dataLength is invalid");
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed: param dataLength is invalid");
        }

        // Output capacity is plaintext length plus the fixed 100-byte allowance. For example,
        // dataLength 32 gives requiredLength 132, so a 131-byte dataOutput is refused.
        int requiredLength = dataLength + ENCRYPT_LENGTH_MIN;

        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalEncryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed: param dataOutput is null/not enough space");
        }

        int returnResult;

        try {
            // The native call writes the ciphertext into dataOutput. This method returns only the
            // code, so the ciphertext length is not reported back through this wrapper.
            returnResult = jnisdf.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalEncryptECC failed, sessionHandle={},keyIndex={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, Hex.toHexString(dataInput), dataLength, e);
            throw new CryptoException("CryptoNativeImpECC internalEncryptECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalEncryptECC failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, algID, Hex.toHexString(dataInput),
                    dataLength);
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex,
                        Hex.toHexString(dataInput), dataLength);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC internalEncryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Encrypts with a public key supplied by the caller. It adds the 8192-byte plaintext cap to
     * the checks used by internalEncryptECC.
     */
    @Override
    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength,
            byte[] dataOutput) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalEncryptECC Running: sessionHandle={},algID={}",
                NumberHelper.hex(sessionHandle), algID);

        // A public key buffer that is too short gets the same "is null" message as a null one, so
        // that message alone does not tell the two cases apart.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalEncryptECC failed: param publicKeyData is null");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param publicKeyData is null");
        }

        if (dataInput == null) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalEncryptECC failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataInput is null/invalid");
        }

        // Both the cap and the array bound sit in one test. For example, dataLength 8193 fails
        // even with a larger array, while dataLength 8192 passes and needs an 8292-byte
        // dataOutput.
        if (dataLength > SOURCE_LENGTH_MAX || dataInput.length < dataLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalEncryptECC failed: param dataInput is invalid");
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataInput is invalid");
        }

        int requiredLength = dataLength + ENCRYPT_LENGTH_MIN;

        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalEncryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed: param dataOutput is null/not enough space");
        }

        int returnResult;

        try {
            returnResult = jnisdf.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength,
                    dataOutput);
        } catch (Throwable e) {
            // The public key is not written to the error logs here; only the algorithm, the
            // plaintext in hex and its length are.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalEncryptECC failed, sessionHandle={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, Hex.toHexString(dataInput), dataLength, e);
            throw new CryptoException("CryptoNativeImpECC externalEncryptECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalEncryptECC failed, sessionHandle={},returnResult={},algID={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), algID, Hex.toHexString(dataInput), dataLength);
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}, algID={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID,
                        Hex.toHexString(dataInput), dataLength);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC externalEncryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * 内置解密，dataInput密文
     * 
     * @param sessionHandle    会话句柄
     * @param keyIndex         存储位置
     * @param algID            算法表示。SGD_SM2_3
     * @param dataInput        待解密数据
     * @param dataOutput       指向解密数据
     * @param dataOutputLength 解密数据实际长度
     * @return 错误码
     */
    @Override
    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) throws CryptoException {
        // The timing and logging follow the same pattern as the other methods. Sizes are derived
        // only from dataInput, and dataOutputLength is forwarded untouched.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC internalDecryptECC Running: sessionHandle={},keyIndex={}",
                NumberHelper.hex(sessionHandle), keyIndex);

        // The ciphertext must be at least 100 bytes. For example, a 100-byte input gives
        // requiredLength 0, so any non-null dataOutput, even an empty one, passes the next check.
        if (dataInput == null || dataInput.length < ENCRYPT_LENGTH_MIN) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalDecryptECC failed: param dataInput is null/not enough space&requiredMinLength={}", ENCRYPT_LENGTH_MIN);
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed: param dataInput is null/not enough length");
        }

        // The expected plaintext size is the ciphertext size minus the 100-byte allowance; for
        // example, 132 input bytes need dataOutput of at least 32 bytes.
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;

        if (dataOutput == null || dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC internalDecryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed: param dataOutput is null/not enough space");
        }

        int returnResult;

        try {
            // dataOutputLength is never read by this method, so it gets no check here; the native
            // call alone fills or uses it.
            returnResult = jnisdf.internalDecryptECC(sessionHandle, keyIndex, algID, dataInput, dataOutput,
                    dataOutputLength);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalDecryptECC failed, sessionHandle={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle), keyIndex, algID, Hex.toHexString(dataInput), e);
            throw new CryptoException("CryptoNativeImpECC internalDecryptECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC internalDecryptECC failed, sessionHandle={},returnResult={},keyIndex={},algID={},dataInput={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), keyIndex, algID, Hex.toHexString(dataInput));
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex,
                        Hex.toHexString(dataInput));
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC internalDecryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }


    /**
     * 外置解密，dataInput密文，privateKeyData私钥
     * 解密后的实际长度与预期长度不一致时只记录日志，不抛出异常。
     *
     * @param sessionHandle    会话句柄
     * @param algID            算法表示。例如：SGD_SM2_3
     * @param privateKeyData   加密私钥属性密钥。
     * @param dataInput        待解密数据
     * @param dataOutput       解密出的数据，明文
     * @param dataOutputLength 输入解密数据的最大长度，返回解密数据实际长度
     * @return 错误码
     */
    @Override
    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        // Decrypts with a private key supplied by the caller. After the native call it compares
        // the reported plaintext length with the expected one, which is why the length array is
        // checked beforehand.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpECC externalDecryptECC Running: sessionHandle={},algID={}",
                NumberHelper.hex(sessionHandle), algID);

        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalDecryptECC failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param privateKeyData is null/invalid");
        }


        // The ciphertext limit is the plaintext cap plus the allowance, 8192 + 100 = 8292 bytes.
        // This method sets only this upper bound on dataInput and no minimum length.
        int limitedLength = SOURCE_LENGTH_MAX + ENCRYPT_LENGTH_MIN;

        if (dataInput == null || dataInput.length > limitedLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalDecryptECC failed: param dataInput is null/invalid(limitedLength={})", limitedLength);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataInput is null/invalid");
        }

        if (dataOutput == null) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
        }

        // The expected plaintext length, kept for the comparison after the native call. For
        // example, a 132-byte ciphertext gives 32.
        int requiredLength = dataInput.length - ENCRYPT_LENGTH_MIN;

        if (dataOutput.length < requiredLength) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space&requiredLength={}", requiredLength);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutput is null/not enough space");
        }

        // dataOutputLength[0] is read unconditionally after the native call, so a null or empty
        // array is refused here rather than failing later with an index error.
        if (dataOutputLength == null || dataOutputLength.length == 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpECC externalDecryptECC failed: param dataOutputLength is null/length=0");
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed: param dataOutputLength is null/length=0");
        }

        int returnResult;

        try {
            returnResult = jnisdf.externalDecryptECC(sessionHandle, algID, privateKeyData, dataInput, dataOutput,
                    dataOutputLength);
        } catch (Throwable e) {
            // The ciphertext length is logged under the dataLength label, and the private key
            // appears only through NumberHelper.md5.
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle), algID, NumberHelper.md5(privateKeyData),
                    Hex.toHexString(dataInput), dataInput.length, e);
            throw new CryptoException("CryptoNativeImpECC externalDecryptECC failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},returnResult={},algID={},privateKeyDataMD5={},dataInput={},dataLength={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), algID, NumberHelper.md5(privateKeyData),
                    Hex.toHexString(dataInput),
                    dataInput.length);
        }

        // The comparison runs whatever returnResult is. For example, with a 132-byte ciphertext
        // and the native layer reporting 30, an error line records 30 while the method still
        // returns the native code.
        if (dataOutputLength[0] != requiredLength) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpECC externalDecryptECC failed, sessionHandle={},algID={},privateKeyDataMD5={},dataInput={},dataLength={},dataOutputLength[0]={}",
                    NumberHelper.hex(sessionHandle), algID,
                    NumberHelper.md5(privateKeyData), Hex.toHexString(dataInput), dataInput.length,
                    dataOutputLength[0]);
        }

        long costTime = System.currentTimeMillis() - strTime;

        // The timeout warning logs the algorithm and the ciphertext in hex but not the private key
        // form.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpECC externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}, algID={},dataInput={},dataLength={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, algID,
                        Hex.toHexString(dataInput), dataInput.length);
            }
        } else {
            LoggerManager.systemLogger.info(
                    "CryptoNativeImpECC externalDecryptECC accomplished, sessionHandle={},returnResult={},costTime={}",
                    NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        // The plaintext is in dataOutput and its length in dataOutputLength[0]; only the native
        // code is returned here.
        return returnResult;
    }
}
