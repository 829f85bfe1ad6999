/*
 * Carries out SM2 operations through an ICryptoBridge. Each method checks its input and picks
 * either a key held in the card by index or key material passed as bytes. It then fills fixed-size
 * output buffers through the bridge, and check turns any nonzero status into a CryptoException.
 * Key buffers exchanged with the card carry a 4-byte bit length before the coordinates or D;
 * pubKeyData and priKeyData build these buffers, and generateKeyPair strips the length. Callers
 * see ciphertext as X|Y|C3|C2 while the card uses X|Y|C3|L|C2, so encrypt and decrypt convert
 * between the two forms. SM3 hashing is done in software by the shared SM2CardDummy instance.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.IExtendSM2;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.system.logging.LoggerManager;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2算法的密码卡实现
 */
public final class SM2Card implements IExtendSM2 {

    /** SM2签名算法标识 */
    private static final int SGD_SM2_1 = 0x00020200;
    /** SM2加密算法标识 */
    private static final int SGD_SM2_3 = 0x00020800;
    /** 密码卡内密钥用途：加密密钥，其他值为签名密钥 */
    private static final int KEY_USAGE_ENCRYPT = 2;

    /**
     * Key size in bits, written as a 4-byte big-endian int in front of every key buffer sent to
     * the card.
     */
    private static final int KEY_BITS = 256;
    /**
     * A 4-byte bit length, then 32-byte X and 32-byte Y.
     */
    private static final int PUBLICKEYDATA_LENGTH = 68;
    /**
     * A 4-byte bit length, then 32-byte D.
     */
    private static final int PRIVATEKEYDATA_LENGTH = 36;
    private static final int SIGN_LENGTH = 64;
    /** 密文中X|Y|C3的长度 */
    private static final int CIPHER_HEAD_LENGTH = 96;
    /** 密码卡密文X|Y|C3|L的长度 */
    private static final int CARD_CIPHER_HEAD_LENGTH = 100;

    /**
     * Fixed at construction; every card operation goes through it.
     */
    private final ICryptoBridge cryptoAPI;

    public SM2Card(ICryptoBridge cryptoAPI) throws CryptoException {
        if (cryptoAPI == null) {
            throw new CryptoException("SM2Card construct failed: cryptoAPI is NULL");
        }
        this.cryptoAPI = cryptoAPI;
    }

    /**
     * With isExport set, the card generates a fresh pair and returns both halves as bytes, and
     * keyIndex and keyUsage are not read. Otherwise the pair stays in the card and only its public
     * key is read from keyIndex.
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException {
        byte[] pubKeyData = new byte[PUBLICKEYDATA_LENGTH];
        if (isExport) {
            byte[] priKeyData = new byte[PRIVATEKEYDATA_LENGTH];
            check("generateKeyPair", cryptoAPI.generateKeyPairECC(SGD_SM2_1, KEY_BITS, pubKeyData, priKeyData));
            // Bytes 0 to 3 hold the bit length, so X spans 4 to 35 and Y spans 36 to 67; D
            // likewise starts at byte 4.
            byte[] x = Arrays.copyOfRange(pubKeyData, 4, 36);
            byte[] y = Arrays.copyOfRange(pubKeyData, 36, PUBLICKEYDATA_LENGTH);
            return new KeyPair(new SM2CardPublicKey(x, y),
                    new SM2CardExternalPrivateKey(Arrays.copyOfRange(priKeyData, 4, PRIVATEKEYDATA_LENGTH), x, y));
        }
        // SM2CardPublicKey uses index 0 to mark a key outside the card, so only positive indexes
        // are accepted here.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card generateKeyPair invalid keyIndex=" + keyIndex);
        }
        // Encryption keys are read with the SM2 encryption identifier; any other usage is read
        // with the signature identifier.
        int algType = keyUsage == KEY_USAGE_ENCRYPT ? SGD_SM2_3 : SGD_SM2_1;
        check("generateKeyPair", cryptoAPI.exportPublicKeyECC(keyIndex, algType, pubKeyData));
        byte[] xy = Arrays.copyOfRange(pubKeyData, 4, PUBLICKEYDATA_LENGTH);
        return new KeyPair(SM2CardKeyHelper.buildInternalPublicKey(keyIndex, keyUsage, xy),
                SM2CardKeyHelper.buildInternalPrivateKey(keyIndex, keyUsage, xy));
    }

    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("SM2Card signByHash missing hashValue");
        }
        // The key is first converted by SM2CardKeyHelper. An internal key signs in the card by its
        // index; any other key is cast to GMTPrivateKey and its D is sent as bit-length|D bytes.
        // The result is a fixed 64-byte buffer.
        PrivateKey cardKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        byte[] signData = new byte[SIGN_LENGTH];
        int returnResult = cardKey instanceof SM2CardInternalPrivateKey
                ? cryptoAPI.internalSignECC(((SM2CardInternalPrivateKey) cardKey).getKeyIndex(), hashValue,
                        hashValue.length, signData)
                : cryptoAPI.externalSignECC(SGD_SM2_1, priKeyData((GMTPrivateKey) cardKey), hashValue,
                        hashValue.length, signData);
        check("signByHash", returnResult);
        return signData;
    }

    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("SM2Card verifyByHash missing hashValue");
        }
        // A keyIndex above 0 verifies with the card key at that index; 0 sends X and Y as bytes
        // instead.
        SM2CardPublicKey cardKey = (SM2CardPublicKey) SM2CardKeyHelper.buildPublicKey(publicKey);
        int returnResult = cardKey.getKeyIndex() > 0
                ? cryptoAPI.internalVerifyECC(cardKey.getKeyIndex(), hashValue, hashValue.length, signValue)
                : cryptoAPI.externalVerifyECC(SGD_SM2_1, pubKeyData(cardKey), hashValue, hashValue.length, signValue);
        // A failed check is logged and reported as false rather than thrown.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("SM2Card verifyByHash returnFalse, returnResult={},hashValue={},publicKey={}",
                    NumberHelper.hex(returnResult), DataHelper.dump4KPartData(hashValue),
                    SM2CardKeyHelper.dumpPublicKey(cardKey));
        }
        return returnResult == 0;
    }

    @Override
    public byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException {
        return SM2CardDummy.Dummy.INSTANCE.sm3(key, sourceData);
    }

    @Override
    public byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException {
        return SM2CardDummy.Dummy.INSTANCE.sm3(key, sourceStream);
    }

    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException {
        if (sourceData == null || sourceData.length == 0) {
            throw new CryptoParameterException("SM2Card encrypt missing sourceData");
        }
        SM2CardPublicKey cardKey = (SM2CardPublicKey) SM2CardKeyHelper.buildPublicKey(publicKey);
        // Room for the plaintext plus 100 bytes: X, Y and C3 (96 bytes) and the 4-byte length L.
        byte[] cardEncryptData = new byte[sourceData.length + CARD_CIPHER_HEAD_LENGTH];
        int returnResult = cardKey.getKeyIndex() > 0
                ? cryptoAPI.internalEncryptECC(cardKey.getKeyIndex(), SGD_SM2_3, sourceData, sourceData.length,
                        cardEncryptData)
                : cryptoAPI.externalEncryptECC(SGD_SM2_3, pubKeyData(cardKey), sourceData, sourceData.length,
                        cardEncryptData);
        check("encrypt", returnResult);
        // X|Y|C3|L|C2 => X|Y|C3|C2
        int length = ByteBuffer.wrap(cardEncryptData).getInt(CIPHER_HEAD_LENGTH);
        return ByteBuffer.allocate(CIPHER_HEAD_LENGTH + length).put(cardEncryptData, 0, CIPHER_HEAD_LENGTH)
                .put(cardEncryptData, CARD_CIPHER_HEAD_LENGTH, length).array();
    }

    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException {
        // At least X, Y and C3 must be present; an input of exactly 96 bytes gives an empty C2.
        if (encryptData == null || encryptData.length < CIPHER_HEAD_LENGTH) {
            throw new CryptoParameterException("SM2Card decrypt invalid encryptData: " + DataHelper.dump4KPartData(encryptData));
        }
        PrivateKey cardKey = SM2CardKeyHelper.buildPrivateKey(privateKey);
        // X|Y|C3|C2 => X|Y|C3|L|C2
        int length = encryptData.length - CIPHER_HEAD_LENGTH;
        byte[] cardEncryptData = ByteBuffer.allocate(encryptData.length + 4).put(encryptData, 0, CIPHER_HEAD_LENGTH)
                .putInt(length).put(encryptData, CIPHER_HEAD_LENGTH, length).array();
        byte[] decryptData = new byte[length];
        // Holds the available room on entry. The result is cut to whatever value this holds after
        // the call.
        int[] decryptLength = { length };
        int returnResult = cardKey instanceof SM2CardInternalPrivateKey
                ? cryptoAPI.internalDecryptECC(((SM2CardInternalPrivateKey) cardKey).getKeyIndex(), SGD_SM2_3,
                        cardEncryptData, decryptData, decryptLength)
                : cryptoAPI.externalDecryptECC(SGD_SM2_3, priKeyData((GMTPrivateKey) cardKey), cardEncryptData,
                        decryptData, decryptLength);
        check("decrypt", returnResult);
        return Arrays.copyOfRange(decryptData, 0, decryptLength[0]);
    }

    @Override
    public PublicKey exportSM2ProtectKey() throws CryptoException {
        byte[] pubKeyData = new byte[PUBLICKEYDATA_LENGTH];
        // The protect key comes back in the same bit-length|X|Y layout as other public keys.
        check("exportSM2ProtectKey", cryptoAPI.exportProtectECCKey(pubKeyData));
        return new SM2CardPublicKey(Arrays.copyOfRange(pubKeyData, 4, 36),
                Arrays.copyOfRange(pubKeyData, 36, PUBLICKEYDATA_LENGTH));
    }

    @Override
    public boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException {
        // encryptKeyData goes to the card unchanged. A failure is logged and returned as false
        // instead of being thrown.
        int returnResult = cryptoAPI.importEncryptedECCKeyPairs(keyIndex, encryptKeyData);
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("SM2Card importSM2EncryptKeyPair failure, keyIndex={},returnResult={}",
                    keyIndex, NumberHelper.hex(returnResult));
        }
        return returnResult == 0;
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return cryptoAPI.idleTest();
    }

    /**
     * @return 密码卡公钥数据：位长|X|Y
     */
    private static byte[] pubKeyData(GMTPublicKey key) {
        // Builds the 68-byte card form: 256 as a 4-byte big-endian int, then X, then Y. The two
        // coordinates must total 64 bytes to fill the buffer exactly.
        return ByteBuffer.allocate(PUBLICKEYDATA_LENGTH).putInt(KEY_BITS).put(key.getPubXByBytes())
                .put(key.getPubYByBytes()).array();
    }

    /**
     * @return 密码卡私钥数据：位长|D
     */
    private static byte[] priKeyData(GMTPrivateKey key) {
        // Builds the 36-byte card form: the bit length, then D.
        return ByteBuffer.allocate(PRIVATEKEYDATA_LENGTH).putInt(KEY_BITS).put(key.getDByBytes()).array();
    }

    private static void check(String operation, int returnResult) throws CryptoException {
        // Any nonzero status is both logged and thrown, with the status shown in hex.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("SM2Card {} failure: returnResult={}", operation,
                    NumberHelper.hex(returnResult));
            throw new CryptoException("SM2Card " + operation + " failure: returnResult=" + NumberHelper.hex(returnResult));
        }
    }
}
