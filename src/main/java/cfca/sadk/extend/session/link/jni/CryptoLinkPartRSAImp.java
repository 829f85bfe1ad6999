/*
 * Bridges RSA requests from the session layer to a native JNISDF binding. The requests are key
 * pair generation, public key export, and public and private key operations that use either a key
 * held under an index or key bytes supplied by the caller. Every public method follows the same
 * path: note the start time, log the call, check any caller-supplied key and input buffers, invoke
 * the native method, wrap anything it throws in a CryptoException, and log a non-zero status. It
 * then picks a warning or info log by elapsed time and returns the native status unchanged. The
 * only shared state is the two final fields set at construction, so calls keep nothing between
 * them.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkPartRSA;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

/**
 * @Description: RSA算法实现
 */
final class CryptoLinkPartRSAImp implements ICryptoLinkPartRSA {

    /**
     * Minimum length a public key buffer must have before it reaches native code; also the cap on
     * how many bytes the log dumps turn into hex.
     */
    private static final int PUBLICKEYDATA_LENGTH = 1028;

    /**
     * Minimum length a private key buffer must have before generateKeyPairRSA or
     * externalPrivateKeyOperationRSA passes it to native code.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 2820;

    /**
     * Native binding that every operation delegates to; it is never replaced after construction.
     */
    private final JNISDF jnisdf;
    /**
     * Elapsed-time limit in milliseconds, compared against the currentTimeMillis difference of
     * each call; a call longer than this is logged on the timeout logger instead of the system
     * logger.
     */
    private final long warningTimeThreshold;

    /**
     * Package-private, so instances are created only from within this package; neither argument is
     * checked, and a null binding would surface as a wrapped CryptoException on the first native
     * call, since that call sits inside each method's try block.
     */
    CryptoLinkPartRSAImp(JNISDF jnisdf, long warningTimeThreshold) {
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
    }

    /**
     * Fills both caller buffers through the native call and returns its status; both buffers must
     * be preallocated to at least the minimum lengths or a CryptoException is thrown before native
     * code runs, while keyBits is passed through unchecked.
     */
    @Override
    public int generateKeyPairRSA(long sessionHandle, int keyBits,
                                  byte[] publicKeyData, byte[] privateKeyData) throws CryptoException {
        // The start time is taken before validation and logging, so the measured cost covers the
        // whole method, not only the native call.
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA generateKeyPairRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

        // Rejects a missing or short buffer; for example a 1024-byte array fails because it is
        // under 1028, while any longer array passes.
        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param publicKeyData is null/invalid");
        }

        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed: param privateKeyData is null/invalid");
        }

        // Zero is the success status; the variable is always overwritten by the native result
        // before it is read, because the catch block rethrows.
        int returnResult = 0;

        try {
            returnResult = jnisdf.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);

            throw new CryptoException("CryptoNativeImpRSA generateKeyPairRSA failed", e);
        }

        // A non-zero status is only logged, not thrown; callers must inspect the returned value
        // themselves to detect a failed generation.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA generateKeyPairRSA failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult));
        }

        long costTime = System.currentTimeMillis() - strTime;

        // Strictly greater: with a threshold of 500 ms, a 500 ms call is logged at info level and
        // a 501 ms call goes to the timeout warning; both branches dump the key buffers whatever
        // the status.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={},publicKeyData={},privateKeyData={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData),
                    dumpPrivateKeyData(privateKeyData));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpRSA generateKeyPairRSA accomplished, sessionHandle={},returnResult={},costTime={},publicKeyData={},privateKeyData={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData),
                    dumpPrivateKeyData(privateKeyData));
        }

        // Zero means success and any other value is the native error code, passed back as
        // received.
        return returnResult;
    }

    /**
     * Writes the public key held at keyIndex into the caller buffer; only the buffer length is
     * checked, while keyIndex and algType go to native code as given.
     */
    @Override
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType,
                                  byte[] publicKeyData) throws CryptoException {
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA exportPublicKeyRSA Running: sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex, algType);

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed: param publicKeyData is null/invalid");
        }

        int returnResult = 0;

        try {
            returnResult = jnisdf.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},keyIndex={},algType={}", NumberHelper.hex(sessionHandle), keyIndex,
                    algType, e);

            throw new CryptoException("CryptoNativeImpRSA exportPublicKeyRSA failed", e);
        }

        // As in generateKeyPairRSA, a failing status is logged and returned rather than thrown.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA exportPublicKeyRSA failed, sessionHandle={},keyIndex={},algType={},returnResult={}", sessionHandle, keyIndex, algType,
                    NumberHelper.hex(returnResult));
        }

        long costTime = System.currentTimeMillis() - strTime;

        // The threshold only decides which logger is used; the exported key is dumped in either
        // branch.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType, dumpKeyData(publicKeyData));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpRSA exportPublicKeyRSA accomplished, sessionHandle={},returnResult={},costTime={},keyIndex={},algType={},publicKeyData={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, algType, dumpKeyData(publicKeyData));
        }

        return returnResult;
    }

    /**
     * Runs the native public key operation with caller-supplied key bytes; the key and input
     * lengths are checked here, while dataOutput and dataOutputSize are handed to native code
     * unchecked.
     */
    @Override
    public int externalPublicKeyOperationRSA(long sessionHandle,
                                             byte[] publicKeyData, byte[] dataInput, byte[] dataOutput,
                                             int[] dataOutputSize) throws CryptoException {
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

        if (publicKeyData == null || publicKeyData.length < PUBLICKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param publicKeyData is null/invalid");
        }

        // The required input length is derived from the key buffer itself, so the key must pass
        // the length check first or modulusLength could index past a short or null array.
        int modulusLength = modulusLength(publicKeyData);

        // The input must hold at least one modulus worth of bytes; with a 2048-bit key that is 256
        // bytes, and longer arrays are accepted.
        if (dataInput == null || dataInput.length < modulusLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed: param dataInput is null/invalid");
        }

        int returnResult = 0;

        try {
            returnResult = jnisdf.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},publicKeyData={},dataInput={}",
                    NumberHelper.hex(sessionHandle), dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput), e);

            throw new CryptoException("CryptoNativeImpRSA externalPublicKeyOperationRSA failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "CryptoNativeImpRSA externalPublicKeyOperationRSA failed, sessionHandle={},returnResult={},publicKeyData={},dataInput={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput));
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            // The isWarnEnabled check skips building the hex dumps of key and input when warnings
            // are off, since Java evaluates those arguments before warn is called.
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn(
                        "CryptoNativeImpRSA externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, publicKeyData={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, dumpKeyData(publicKeyData), DataHelper.dump4KPartData(dataInput));
            }
        } else {
            // Unlike the slow path, the info log omits key and input data.
            LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Uses the public key stored under keyIndex; nothing is validated here, so the input and
     * output buffers reach native code as given, and anything the call throws becomes a
     * CryptoException.
     */
    @Override
    public int internalPublicKeyOperationRSA(long sessionHandle,
                                             int keyIndex, byte[] dataInput, byte[] dataOutput,
                                             int[] dataOutputSize) throws CryptoException {
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);

        int returnResult = 0;

        try {
            returnResult = jnisdf.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}", NumberHelper.hex(sessionHandle),
                    keyIndex, DataHelper.dump4KPartData(dataInput), e);

            throw new CryptoException("CryptoNativeImpRSA internalPublicKeyOperationRSA failed", e);
        }

        // The error log includes the input dump so a failing request can be matched to its data.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPublicKeyOperationRSA failed, sessionHandle={},returnResult={},keyIndex={},dataInput={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), keyIndex, DataHelper.dump4KPartData(dataInput));
        }

        long costTime = System.currentTimeMillis() - strTime;

        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, DataHelper.dump4KPartData(dataInput));
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPublicKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Same flow as internalPublicKeyOperationRSA but with the private key stored under keyIndex;
     * buffers are not checked before the native call.
     */
    @Override
    public int internalPrivateKeyOperationRSA(long sessionHandle,
                                              int keyIndex, byte[] dataInput, byte[] dataOutput,
                                              int[] dataOutputSize) throws CryptoException {
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA Running: sessionHandle={},keyIndex={}", NumberHelper.hex(sessionHandle), keyIndex);

        int returnResult = 0;

        try {
            returnResult = jnisdf.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},keyIndex={},dataInput={}", NumberHelper.hex(sessionHandle),
                    keyIndex, DataHelper.dump4KPartData(dataInput), e);

            throw new CryptoException("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger
                    .error("CryptoNativeImpRSA internalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={},keyIndex={},dataInput={}", NumberHelper.hex(sessionHandle),
                            NumberHelper.hex(returnResult), keyIndex, DataHelper.dump4KPartData(dataInput));
        }

        long costTime = System.currentTimeMillis() - strTime;

        // On the slow path the input is dumped only when warnings are enabled; the fast path logs
        // status and timing alone.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}, keyIndex={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, keyIndex, DataHelper.dump4KPartData(dataInput));
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpRSA internalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Runs the native private key operation with caller-supplied key bytes; the key buffer must be
     * at least PRIVATEKEYDATA_LENGTH long and the input at least one modulus long.
     */
    @Override
    public int externalPrivateKeyOperationRSA(long sessionHandle,
                                              byte[] privateKeyData, byte[] dataInput,
                                              byte[] dataOutput, int[] dataOutputSize)
            throws CryptoException {
        long strTime = System.currentTimeMillis();

        LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA Running: sessionHandle={}", NumberHelper.hex(sessionHandle));

        if (privateKeyData == null || privateKeyData.length < PRIVATEKEYDATA_LENGTH) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param privateKeyData is null/invalid");
        }

        // The bit count is read from bytes 2 and 3, the same positions used for a public key
        // buffer.
        int modulusLength = modulusLength(privateKeyData);

        // For example, if bytes 2 and 3 hold 0x04 and 0x00, the key has 1024 bits and dataInput
        // needs at least 128 bytes.
        if (dataInput == null || dataInput.length < modulusLength) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed: param dataInput is null/invalid");
        }

        int returnResult = 0;

        try {
            returnResult = jnisdf.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},privateKeyData={},dataInput={}",
                    NumberHelper.hex(sessionHandle), dumpPrivateKeyData(privateKeyData), DataHelper.dump4KPartData(dataInput), e);

            throw new CryptoException("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed", e);
        }

        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpRSA externalPrivateKeyOperationRSA failed, sessionHandle={},returnResult={},privateKeyData={},dataInput={}",
                    NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), dumpPrivateKeyData(privateKeyData), DataHelper.dump4KPartData(dataInput));
        }

        long costTime = System.currentTimeMillis() - strTime;

        // Unlike the external public key path, the slow-call warning here logs only the input, not
        // the key buffer.
        if (costTime > warningTimeThreshold) {
            if (LoggerManager.timeoutLogger.isWarnEnabled()) {
                LoggerManager.timeoutLogger.warn("CryptoNativeImpRSA externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={},dataInput={}",
                        NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, DataHelper.dump4KPartData(dataInput));
            }
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpRSA externalPrivateKeyOperationRSA accomplished, sessionHandle={},returnResult={},costTime={}", NumberHelper.hex(sessionHandle),
                    NumberHelper.hex(returnResult), costTime);
        }

        return returnResult;
    }

    /**
     * Builds a log string of the MD5 digest over the whole buffer followed by hex of at most its
     * first PUBLICKEYDATA_LENGTH bytes; null yields an empty string.
     */
    private String dumpPrivateKeyData(byte[] privateKeyData) {
        String keyInfo;

        if (privateKeyData != null) {
            // The hex is capped: a 2820-byte buffer yields hex for bytes 0 to 1027, while a
            // 100-byte buffer is rendered in full.
            String pubKeyInfo = DataHelper.toHexString(privateKeyData, 0, privateKeyData.length < PUBLICKEYDATA_LENGTH ? privateKeyData.length : PUBLICKEYDATA_LENGTH);
            // The digest covers all bytes, including those past the hex cut-off, so two buffers
            // that differ only beyond byte 1027 still log different values.
            String md5 = NumberHelper.md5(privateKeyData);
            keyInfo = String.format("[md5=%s]%s", md5, pubKeyInfo);
        } else {
            keyInfo = "";
        }

        return keyInfo;
    }

    /**
     * Renders at most the first PUBLICKEYDATA_LENGTH bytes as hex and returns an empty string for
     * null, so a null buffer never reaches toHexString.
     */
    private String dumpKeyData(byte[] keyData) {
        String keyInfo;

        if (keyData != null) {
            keyInfo = DataHelper.toHexString(keyData, 0, keyData.length < PUBLICKEYDATA_LENGTH ? keyData.length : PUBLICKEYDATA_LENGTH);
        } else {
            keyInfo = "";
        }

        return keyInfo;
    }

    /**
     * Callers must check the length first, since the method reads bytes 2 and 3 without any bounds
     * check.
     */
    private final int modulusLength(byte[] keyData) {
        // Masking with 0xff stops sign extension of bytes at 0x80 and above; bytes 0x08 and 0x00
        // give (8 << 8) | 0 = 2048.
        final int bitLength = (keyData[2] & 0xff) << 8 | (keyData[3] & 0xff);

        // Shifting right by 3 divides by 8 and drops any remainder, so 2048 bits give 256 bytes
        // and 1025 bits give 128.
        return bitLength >> 3;
    }

}
