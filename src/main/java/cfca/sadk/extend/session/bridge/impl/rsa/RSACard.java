/*
 * Implements the RSA contract on a crypto card reached through ICryptoBridge, doing DigestInfo
 * checks and padding in Java and only raw modular exponentiation on the card. Keys come in two
 * kinds: card-resident keys, the nested InternalPublicKey and InternalPrivateKey that carry a key
 * index, and external keys, converted into RSACardDummyPublicKey or RSACardDummyPrivateKey whose
 * jniEncodedBytes go to the card with each call. privateOperation and publicOperation dispatch on
 * that kind, and checkOutput normalises the card result to exactly the modulus length, which
 * padding removal and the length checks rely on. Apart from the bridge, no state is kept.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.BITS_LENGTH;
import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.HALF_NUMBER_LENGTH;
import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.NUMBER_LENGTH;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendRSA;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

/**
 * IExtendRSA在密码卡上的实现：卡内密钥按索引运算，外部密钥以密码卡密钥数据格式送卡运算，PKCS#1 v1.5填充在卡外完成
 */
public final class RSACard implements IExtendRSA {

    /** GM/T 0006 RSA算法标识 */
    private static final int SGD_RSA = 0x00010000;
    /** 杂凑最少长度 */
    private static final int MIN_HASH_LENGTH = 16;
    /** sequence的ASN1首字节标签值 */
    private static final int SEQUENCE_ASN1_TAG = 48;
    /** PKCS1最少补位长度 */
    private static final int MIN_PADDING_LENGTH = 11;

    /**
     * Set once in the constructor and never null afterwards; the only state shared by all calls.
     */
    private final ICryptoBridge cryptoAPI;

    /**
     * @param cryptoAPI 密码卡访问接口
     * @throws CryptoException cryptoAPI为空
     */
    public RSACard(ICryptoBridge cryptoAPI) throws CryptoException {
        if (cryptoAPI == null) {
            throw new CryptoException("RSACard construct failure: cryptoAPI is null");
        }
        this.cryptoAPI = cryptoAPI;
    }

    @Override
    public KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage)
            throws CryptoException {
        try {
            // isExport picks the path: true generates a new pair and ignores keyIndex, false reads
            // the pair stored at keyIndex and ignores bitLength; keyUsage only appears in the log.
            return isExport ? generateExportKeyPair(bitLength) : exportInternalKeyPair(ensureKeyIndexValid(keyIndex));
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("RSACard generateKeyPair failure, isExport={},bitLength={},keyIndex={},keyUsage={}",
                    isExport, bitLength, keyIndex, keyUsage, e);
            throw e;
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard generateKeyPair failure, isExport={},bitLength={},keyIndex={},keyUsage={}",
                    isExport, bitLength, keyIndex, keyUsage, e);
            throw new CryptoException("RSACard generateKeyPair failure", e);
        }
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException {
        // Converting first yields the modulus, whose byte length drives every later check; a card
        // key supplies its stored modulus.
        RSAPrivateKey cardPrivateKey = convertPrivateKey(privateKey);
        int moduleLength = moduleLength(cardPrivateKey);
        // Example: a 2048-bit key gives 256 bytes, so the DigestInfo must be 16 to 245 bytes and
        // start with the SEQUENCE tag.
        checkDigestInfo("signByHash", digestInfoBytes, moduleLength);
        // The padded block is moduleLength bytes, built with the signing flag, and is then
        // exponentiated on the card by index or with the external key data.
        byte[] pkcs1Encoding = addPadding("signByHash", digestInfoBytes, moduleLength, true);
        return privateOperation("signByHash", cardPrivateKey, pkcs1Encoding);
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException {
        // Card and external public keys both end up as RSACardDummyPublicKey, whose
        // moduleBytesLength sets the lengths below.
        RSACardDummyPublicKey cardPublicKey = convertPublicKey(publicKey);
        int moduleLength = cardPublicKey.moduleBytesLength;
        checkDigestInfo("verifyByHash", digestInfoBytes, moduleLength);
        // The signature must be exactly the modulus length; a short value with leading zeros
        // dropped is refused, not padded.
        checkModuleLengthData("verifyByHash", "signedData", signData, moduleLength);

        // The public operation recovers the padded block, already brought to full length by
        // checkOutput.
        byte[] decryptData = publicOperation("verifyByHash", cardPublicKey, signData);
        // A block with malformed padding throws CryptoException here instead of returning false.
        byte[] returnDecryptBytes = delPadding("verifyByHash", decryptData, moduleLength, true, cardPublicKey.dumpPublicKey());
        // Verification is a byte-for-byte comparison, so the caller's DigestInfo must be encoded
        // exactly as the signer's was.
        boolean verifyResult = Arrays.equals(digestInfoBytes, returnDecryptBytes);
        if (!verifyResult) {
            LoggerManager.exceptionLogger.error("RSACard verifyByHash returnFalse, digestInfoBytes={},decryptData={}, signData={},publicKey={}",
                    DataHelper.dump4KPartData(digestInfoBytes), DataHelper.dump4KPartData(decryptData),
                    DataHelper.dump4KPartData(signData), cardPublicKey.dumpPublicKey());
        }
        return verifyResult;
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        RSACardDummyPublicKey cardPublicKey = convertPublicKey(publicKey);
        int moduleLength = cardPublicKey.moduleBytesLength;
        // Empty input is refused, and at most moduleLength - 11 bytes fit: 117 bytes for a
        // 1024-bit key.
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("RSACard encrypt missing sourceData");
        }
        int limitLength = moduleLength - MIN_PADDING_LENGTH;
        if (sourceData.length > limitLength) {
            throw new CryptoParameterException("RSACard encrypt invalid sourceLength: " + sourceData.length + ",limitLength=" + limitLength);
        }
        // Padding uses the encryption flag and is added in Java; the card only performs the public
        // exponentiation.
        byte[] pkcs1Encoding = addPadding("encrypt", sourceData, moduleLength, false);
        return publicOperation("encrypt", cardPublicKey, pkcs1Encoding);
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        RSAPrivateKey cardPrivateKey = convertPrivateKey(privateKey);
        int moduleLength = moduleLength(cardPrivateKey);
        // Ciphertext must be exactly the modulus length before it is sent to the card.
        checkModuleLengthData("decrypt", "encryptData", encryptData, moduleLength);
        byte[] decryptData = privateOperation("decrypt", cardPrivateKey, encryptData);
        // Padding removal yields the plaintext; the key summary is only used in the failure log.
        return delPadding("decrypt", decryptData, moduleLength, false, dumpPrivateKey(cardPrivateKey));
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return cryptoAPI.idleTest();
    }

    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        // Only indices above zero pass and are returned unchanged; generateKeyPair calls this
        // before reading a card key.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("RSACard invalid keyIndex: " + keyIndex);
        }
        return keyIndex;
    }

    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        // DigestInfo hashing and building are done in software by RSACardHashHelper without the
        // card.
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceData);
    }

    @Override
    public byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return RSACardHashHelper.hashDigestInfo(mechanism, sourceStream);
    }

    @Override
    public byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
        return RSACardHashHelper.buildDigestInfo(mechanism, hashValue);
    }

    /**
     * 在卡内生成并导出密钥对
     */
    private KeyPair generateExportKeyPair(int bitLength) throws CryptoException, GeneralSecurityException {
        // Buffers are sized from the Dummy key record lengths, so the card output must follow that
        // layout.
        byte[] publicKeyData = new byte[RSACardDummyPublicKey.PUBLICKEYDATA_LENGTH];
        byte[] privateKeyData = new byte[RSACardDummyPrivateKey.PRIVATEKEYDATA_LENGTH];
        // A non-zero card result throws before either buffer is decoded.
        checkReturnResult("generateKeyPairRSA", cryptoAPI.generateKeyPairRSA(bitLength, publicKeyData, privateKeyData));
        // After the bit-length prefix, the private record holds three full-width fields and five
        // half-width ones, read in the argument order of RSAPrivateCrtKeySpec.
        BigInteger[] numbers = decodeNumbers(privateKeyData, NUMBER_LENGTH, NUMBER_LENGTH, NUMBER_LENGTH,
                HALF_NUMBER_LENGTH, HALF_NUMBER_LENGTH, HALF_NUMBER_LENGTH, HALF_NUMBER_LENGTH, HALF_NUMBER_LENGTH);
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], numbers[6], numbers[7]));
        // The public half is decoded from its own record, not from the first two fields of the
        // private record.
        return new KeyPair(new RSACardDummyPublicKey(decodePublicKey(publicKeyData)), new RSACardDummyPrivateKey(privateKey));
    }

    /**
     * 导出卡内索引keyIndex的公钥，返回卡内密钥对(私钥只含索引与模)
     */
    private KeyPair exportInternalKeyPair(int keyIndex) throws CryptoException, GeneralSecurityException {
        byte[] publicKeyData = new byte[RSACardDummyPublicKey.PUBLICKEYDATA_LENGTH];
        // Only the public key leaves the card; SGD_RSA is passed as the algorithm identifier for
        // the index.
        checkReturnResult("exportPublicKeyRSA", cryptoAPI.exportPublicKeyRSA(keyIndex, SGD_RSA, publicKeyData));
        RSAPublicKey publicKey = decodePublicKey(publicKeyData);
        // Both halves carry keyIndex so later operations run on the card; the private half keeps
        // the modulus so moduleLength can size buffers.
        return new KeyPair(new InternalPublicKey(keyIndex, publicKey), new InternalPrivateKey(keyIndex, publicKey.getModulus()));
    }

    private static void checkReturnResult(String action, int returnResult) throws CryptoException {
        // Any non-zero code is a failure; the action name goes into the message so the failing
        // card call can be identified.
        if (returnResult != 0) {
            throw new CryptoException("RSACard " + action + " failure: returnResult=" + NumberHelper.hex(returnResult));
        }
    }

    private static RSAPublicKey decodePublicKey(byte[] publicKeyData) throws GeneralSecurityException {
        // Public record after the bit-length prefix: modulus then public exponent, each
        // NUMBER_LENGTH bytes.
        BigInteger[] numbers = decodeNumbers(publicKeyData, NUMBER_LENGTH, NUMBER_LENGTH);
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(numbers[0], numbers[1]));
    }

    /**
     * 按字段宽度依次读取位长之后的无符号大端整数
     */
    private static BigInteger[] decodeNumbers(byte[] keyData, int... widths) {
        BigInteger[] numbers = new BigInteger[widths.length];
        // Fields are read back to back starting right after the BITS_LENGTH prefix.
        int offset = BITS_LENGTH;
        for (int i = 0; i < widths.length; i++) {
            // Each field is read as an unsigned big-endian integer, so leading zero padding in the
            // record does not change the value.
            numbers[i] = new BigInteger(1, Arrays.copyOfRange(keyData, offset, offset + widths[i]));
            offset += widths[i];
        }
        return numbers;
    }

    /**
     * 卡内私钥原样返回，其他私钥如{@link RSACardDummy}一样转换为{@link RSACardDummyPrivateKey}
     */
    private static RSAPrivateKey convertPrivateKey(PrivateKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("missing privateKey");
        }
        // Card keys and already-converted keys pass through as they are, so repeated calls do not
        // rebuild key data.
        if (privateKey instanceof InternalPrivateKey || privateKey instanceof RSACardDummyPrivateKey) {
            return (RSAPrivateKey) privateKey;
        } else if (privateKey instanceof RSAPrivateCrtKey) {
            // A CRT key is wrapped in RSACardDummyPrivateKey, whose jniEncodedBytes
            // privateOperation later sends to the card.
            return new RSACardDummyPrivateKey((RSAPrivateCrtKey) privateKey);
        } else if (privateKey instanceof RSAPrivateKey) {
            // A non-CRT key is rebuilt as a CRT key with only the modulus and private exponent
            // set, and zero for the public exponent and all CRT parts.
            RSAPrivateKey rsaKey = (RSAPrivateKey) privateKey;
            return new RSACardDummyPrivateKey(new BCRSAPrivateCrtKey(new RSAPrivateCrtKeyParameters(
                    rsaKey.getModulus(), BigInteger.ZERO, rsaKey.getPrivateExponent(),
                    BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO)));
        }
        // Keys that are not RSA private keys, such as EC keys, are refused.
        throw new CryptoParameterException("invalid privateKey(required RSAPrivateKey)");
    }

    /**
     * 卡内公钥与{@link RSACardDummyPublicKey}原样返回，其他RSA公钥转换为{@link RSACardDummyPublicKey}
     */
    private static RSACardDummyPublicKey convertPublicKey(PublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("missing publicKey");
        }
        // InternalPublicKey also matches here because it extends RSACardDummyPublicKey, so its
        // index is kept.
        if (publicKey instanceof RSACardDummyPublicKey) {
            return (RSACardDummyPublicKey) publicKey;
        } else if (publicKey instanceof RSAPublicKey) {
            return new RSACardDummyPublicKey((RSAPublicKey) publicKey);
        }
        throw new CryptoParameterException("invalid publicKey(required RSAPublicKey)");
    }

    private static int moduleLength(RSAPrivateKey privateKey) {
        // Bytes needed for the modulus, rounded up: 2048 bits gives 256, and 1025 bits gives 129.
        return (privateKey.getModulus().bitLength() + 7) / 8;
    }

    private static String dumpPrivateKey(RSAPrivateKey privateKey) {
        // Relies on the key having come through convertPrivateKey, so it is either a card key or a
        // Dummy key.
        return privateKey instanceof InternalPrivateKey ? ((InternalPrivateKey) privateKey).dumpPublicKey()
                : ((RSACardDummyPrivateKey) privateKey).dumpPublicKey();
    }

    private static void checkDigestInfo(String action, byte[] digestInfoBytes, int moduleLength) throws CryptoException {
        if (digestInfoBytes == null || digestInfoBytes.length == 0) {
            throw new CryptoParameterException("RSACard " + action + " missing hashValue");
        }
        // At least 16 bytes and a leading 0x30 tag serve as a quick check that the input is a DER
        // DigestInfo rather than a bare hash; the content is not parsed further.
        if (digestInfoBytes.length < MIN_HASH_LENGTH || digestInfoBytes[0] != SEQUENCE_ASN1_TAG) {
            throw new CryptoParameterException("RSACard " + action + " invalid hashValue: " + DataHelper.dump4KPartData(digestInfoBytes));
        }
        // At least 11 bytes of the block go to padding, so a 1024-bit key (128 bytes) allows a
        // DigestInfo of up to 117 bytes.
        int limitLength = moduleLength - MIN_PADDING_LENGTH;
        if (digestInfoBytes.length > limitLength) {
            throw new CryptoParameterException("RSACard " + action + " invalid hashLength: " + digestInfoBytes.length + ",limitLength=" + limitLength);
        }
    }

    private static void checkModuleLengthData(String action, String name, byte[] data, int moduleLength) throws CryptoException {
        if (data == null || data.length == 0) {
            throw new CryptoParameterException("RSACard " + action + " missing " + name);
        }
        // An exact match is required; short input is not left-padded.
        if (data.length != moduleLength) {
            throw new CryptoParameterException("RSACard " + action + " invalid " + name + " length: " + data.length + ",moduleLength=" + moduleLength);
        }
    }

    private static byte[] addPadding(String action, byte[] data, int moduleLength, boolean forSign) throws CryptoException {
        try {
            // Any exception from the encoder, checked or unchecked, is logged with a dump of the
            // data and wrapped.
            return RSACardP1Decoder.addPKCS1Padding(data, moduleLength, forSign);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard {} PKCS1Padding encode failure, data={},moduleLength={}",
                    action, DataHelper.dump4KPartData(data), moduleLength, e);
            throw new CryptoException("RSACard " + action + " PKCS1Padding encode failure", e);
        }
    }

    private static byte[] delPadding(String action, byte[] block, int moduleLength, boolean forSign, String keyInfo) throws CryptoException {
        try {
            // Failures are logged with the modulus length and key summary only, not the decrypted
            // block.
            return RSACardP1Decoder.delPKCS1Padding(block, moduleLength, forSign);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard {} PKCS1Padding decode failure, moduleLength={},key={}",
                    action, moduleLength, keyInfo, e);
            throw new CryptoException("RSACard " + action + " PKCS1Padding decode failure", e);
        }
    }

    /**
     * 私钥运算：卡内私钥按索引，外部私钥按私钥数据
     *
     * @return 模长字节数的运算结果
     */
    private byte[] privateOperation(String action, RSAPrivateKey privateKey, byte[] dataInput) throws CryptoException {
        // The output buffer is one modulus long; dataOutputSize starts at that capacity and is
        // read back as the number of bytes the card produced.
        byte[] dataOutput = new byte[moduleLength(privateKey)];
        int[] dataOutputSize = {dataOutput.length};
        int returnResult;
        try {
            // Card keys send only their index; other keys are Dummy keys after conversion and send
            // their jniEncodedBytes.
            if (privateKey instanceof InternalPrivateKey) {
                returnResult = cryptoAPI.internalPrivateKeyOperationRSA(((InternalPrivateKey) privateKey).keyIndex,
                        dataInput, dataOutput, dataOutputSize);
            } else {
                returnResult = cryptoAPI.externalPrivateKeyOperationRSA(((RSACardDummyPrivateKey) privateKey).jniEncodedBytes,
                        dataInput, dataOutput, dataOutputSize);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard {} failure, dataInput={},privateKey={}",
                    action, DataHelper.dump4KPartData(dataInput), dumpPrivateKey(privateKey), e);
            throw new CryptoException("RSACard " + action + " failure", e);
        }
        return checkOutput(action, returnResult, dataOutput, dataOutputSize[0], dataInput, dumpPrivateKey(privateKey));
    }

    /**
     * 公钥运算：卡内公钥按索引，外部公钥按公钥数据
     *
     * @return 模长字节数的运算结果
     */
    private byte[] publicOperation(String action, RSACardDummyPublicKey publicKey, byte[] dataInput) throws CryptoException {
        // Sized from moduleBytesLength, so for card keys the length comes from the public key read
        // at export time.
        byte[] dataOutput = new byte[publicKey.moduleBytesLength];
        int[] dataOutputSize = {dataOutput.length};
        int returnResult;
        try {
            // InternalPublicKey sends its index; any other Dummy public key sends its
            // jniEncodedBytes.
            if (publicKey instanceof InternalPublicKey) {
                returnResult = cryptoAPI.internalPublicKeyOperationRSA(((InternalPublicKey) publicKey).keyIndex,
                        dataInput, dataOutput, dataOutputSize);
            } else {
                returnResult = cryptoAPI.externalPublicKeyOperationRSA(publicKey.jniEncodedBytes,
                        dataInput, dataOutput, dataOutputSize);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("RSACard {} failure, dataInput={},publicKey={}",
                    action, DataHelper.dump4KPartData(dataInput), publicKey.dumpPublicKey(), e);
            throw new CryptoException("RSACard " + action + " failure", e);
        }
        return checkOutput(action, returnResult, dataOutput, dataOutputSize[0], dataInput, publicKey.dumpPublicKey());
    }

    /**
     * 检查卡返回码与输出长度；输出短于模长时右对齐补零
     */
    private static byte[] checkOutput(String action, int returnResult, byte[] dataOutput, int outputSize,
                                      byte[] dataInput, String keyInfo) throws CryptoException {
        // A non-zero code, an empty result or a size larger than the buffer all count as failure.
        if (returnResult != 0 || outputSize <= 0 || outputSize > dataOutput.length) {
            LoggerManager.exceptionLogger.error("RSACard {} failure, returnResult={},outputSize={},dataInput={},key={}",
                    action, NumberHelper.hex(returnResult), outputSize, DataHelper.dump4KPartData(dataInput), keyInfo);
            throw new CryptoException("RSACard " + action + " failure: returnResult=" + NumberHelper.hex(returnResult)
                    + ",outputSize=" + outputSize);
        }
        if (outputSize == dataOutput.length) {
            return dataOutput;
        }
        // Example: with a 256-byte modulus and 255 bytes produced, the bytes move to positions 1
        // to 255 and position 0 stays zero, so callers always get full-length output.
        byte[] output = new byte[dataOutput.length];
        System.arraycopy(dataOutput, 0, output, dataOutput.length - outputSize, outputSize);
        return output;
    }

    /**
     * 卡内公钥：记录密钥索引，公钥运算在卡内按索引进行
     */
    private static final class InternalPublicKey extends RSACardDummyPublicKey {

        private static final long serialVersionUID = 1L;

        /**
         * Card slot of the key pair; publicOperation sends this instead of key data.
         */
        private final int keyIndex;

        InternalPublicKey(int keyIndex, RSAPublicKey key) throws CryptoParameterException {
            super(key);
            this.keyIndex = keyIndex;
        }

        @Override
        public String dumpPublicKey() {
            // Prefixes the index so log lines show which card key was used.
            return "keyIndex=" + keyIndex + "," + super.dumpPublicKey();
        }
    }

    /**
     * 卡内私钥：只记录密钥索引与模，私钥指数留在卡内
     */
    private static final class InternalPrivateKey implements RSAPrivateKey {

        private static final long serialVersionUID = 1L;

        /**
         * Index sent by privateOperation; together with the modulus it is all this key holds.
         */
        private final int keyIndex;
        private final BigInteger modulus;

        InternalPrivateKey(int keyIndex, BigInteger modulus) {
            this.keyIndex = keyIndex;
            this.modulus = modulus;
        }

        String dumpPublicKey() {
            // Log summary built from the modulus bit length and the NumberHelper.md5 value of the
            // modulus bytes; no private material is included.
            return "keyIndex=" + keyIndex + ",RSA[bits=" + modulus.bitLength() + ",modulusMD5="
                    + NumberHelper.md5(modulus.toByteArray()) + "]";
        }

        @Override
        public BigInteger getModulus() {
            return modulus;
        }

        @Override
        public BigInteger getPrivateExponent() {
            // The exponent is held only by the card, so any caller that reads it gets an
            // UnsupportedOperationException.
            throw new UnsupportedOperationException("RSACard privateKey stays in the card: keyIndex=" + keyIndex);
        }

        @Override
        public String getAlgorithm() {
            return "RSA";
        }

        @Override
        public String getFormat() {
            // Per the Key interface, null here and from getEncoded means the key has no encoded
            // form.
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }
}
