/*
 * Implements the ECC contract on a crypto card reached through ICryptoBridge, with keys held
 * outside the card and sent to it as fixed-size byte records on each signature or verification.
 * generateKeyPair asks the card for a fresh pair, decodes the raw coordinates into library key
 * objects and wraps them in card-aware key types that carry the curve id. signByHash and
 * verifyByHash re-encode those keys into card records and convert between the card's raw 64-byte
 * r|s signature and DER. Hashing is done in software by ECCCardHashHelper, encryption and
 * decryption always throw, and the only state is the bridge.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.extend.session.IExtendECC;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * IExtendECC的密码卡实现：外部ECC密钥在密码卡中签名、验签
 */
public final class ECCCard implements IExtendECC {

    /**
     * Every key record sent to or read from the card declares this bit length, whatever curve id
     * is chosen.
     */
    private static final int KEY_BITS = 256;
    /**
     * Width of the big-endian bit-length prefix at the start of each key record; 256 is written as
     * 00 00 01 00.
     */
    private static final int KEY_BITS_LENGTH = 4;
    /**
     * Width of each coordinate, private scalar and signature half; shorter values are left-padded
     * with zeros.
     */
    private static final int NUMBER_LENGTH = 32;
    /**
     * Public key record: 4-byte bit length, then X and Y of 32 bytes each (4 + 32 + 32 = 68).
     */
    private static final int PUBLICKEYDATA_LENGTH = 68;
    /**
     * Private key record: 4-byte bit length, then the 32-byte scalar D (4 + 32 = 36).
     */
    private static final int PRIVATEKEYDATA_LENGTH = 36;
    /**
     * Raw card signature layout: r in bytes 0 to 31, s in bytes 32 to 63.
     */
    private static final int SIGN_LENGTH = 64;

    /**
     * Set once in the constructor; every card call in this class goes through it.
     */
    private final ICryptoBridge cryptoAPI;

    public ECCCard(ICryptoBridge cryptoAPI) throws CryptoException {
        // Refusing a null bridge here means no later method has to check it.
        if (cryptoAPI == null) {
            throw new CryptoException("ECCCard build failure: cryptoAPI is null");
        }
        this.cryptoAPI = cryptoAPI;
    }

    /**
     * 在密码卡中产生可导出的ECC密钥对；keyLength、keyUsage不使用
     */
    @Override
    public KeyPair generateKeyPair(boolean isExport, int keyLength, int keyUsage, int curveId)
            throws CryptoException {
        String hexCurveId = NumberHelper.hex(curveId);
        // The curve id must map to a known curve because its name is needed for the parameter
        // spec; unknown ids fail before the card is called.
        ECCCurveId eccCurveId = ECCCurveId.findECCCurveId(curveId);
        if (eccCurveId == null) {
            LoggerManager.exceptionLogger
                    .error("ECCCard generateKeypair failure: invalid curveId={}", hexCurveId);
            throw new CryptoException("ECCCard generateKeypair failure: invalid curveId=" + hexCurveId);
        }
        // isExport, keyLength and keyUsage are not read; the card call always receives both
        // buffers, sized to the record layouts above.
        byte[] publicKeyData = new byte[PUBLICKEYDATA_LENGTH];
        byte[] privateKeyData = new byte[PRIVATEKEYDATA_LENGTH];
        // A non-zero result means card failure, and the buffers are not decoded in that case.
        int returnResult = cryptoAPI.generateKeyPairECC(curveId, KEY_BITS, publicKeyData, privateKeyData);
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error("ECCCard generateKeypair failure: curveId={},returnResult={}",
                    hexCurveId, NumberHelper.hex(returnResult));
            throw new CryptoException("ECCCard generateKeypair failure: curveId=" + hexCurveId
                    + ",returnResult=" + NumberHelper.hex(returnResult));
        }
        try {
            ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(eccCurveId.getCurveName());
            // X is read from bytes 4 to 35 and Y from 36 to 67, skipping the bit-length prefix;
            // validatePoint throws if the point is not on the curve, which lands in the catch
            // below.
            ECPoint q = spec.getCurve().validatePoint(readNumber(publicKeyData, KEY_BITS_LENGTH),
                    readNumber(publicKeyData, KEY_BITS_LENGTH + NUMBER_LENGTH));
            KeyFactory keyFactory = ECCCardKeyHelper.ecKeyFactory();
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey pubKey =
                    (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) keyFactory
                            .generatePublic(new ECPublicKeySpec(q, spec));
            // D is read from bytes 4 to 35 of the private record, and the same curve spec is used
            // for both keys.
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey priKey =
                    (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey) keyFactory
                            .generatePrivate(new ECPrivateKeySpec(readNumber(privateKeyData, KEY_BITS_LENGTH), spec));
            // The Bouncy Castle keys are copied into the imported key classes and then wrapped
            // with curveId, which signByHash and verifyByHash later pass to the card.
            return new KeyPair(new ECCCardPublicKey(new BCECPublicKey(pubKey), curveId),
                    new ECCCardExternalPrivateKey(new BCECPrivateKey(priKey), curveId));
        } catch (Exception e) {
            // Any decoding or key-building error, including an off-curve point, is logged with the
            // public record only and wrapped.
            LoggerManager.exceptionLogger.error("ECCCard generateKeypair failure: curveId={},publicKeyData={}",
                    hexCurveId, DataHelper.dump4KPartData(publicKeyData), e);
            throw new CryptoException("ECCCard generateKeypair failure: curveId=" + hexCurveId, e);
        }
    }

    /**
     * @return DER编码的签名值SEQUENCE{r, s}
     */
    @Override
    public byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException {
        // Null or empty digests are rejected; the digest length is not checked further and goes to
        // the card as given.
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCard signByHash missing hashValue");
        }
        // The cast expects ECCCardKeyHelper to yield an external private key that carries a curve
        // id.
        ECCCardExternalPrivateKey cardKey = (ECCCardExternalPrivateKey) ECCCardKeyHelper.buildPrivateKey(privateKey);
        byte[] signData = new byte[SIGN_LENGTH];
        // The card signs using the curve id, the 36-byte private record and the raw digest,
        // writing r|s into signData.
        int returnResult = cryptoAPI.externalSignECC(cardKey.getCurveId(), encodePrivateKey(cardKey), hashValue,
                hashValue.length, signData);
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "ECCCard signByHash failure,returnResult={},hashValue={},privateKey={}",
                    NumberHelper.hex(returnResult), DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            throw new CryptoException("ECCCard signByHash failure: returnResult=" + NumberHelper.hex(returnResult));
        }
        try {
            // r and s are read as unsigned 32-byte integers and wrapped as DER INTEGERs; a value
            // whose top bit is set gains a leading zero byte, so an r starting with 0x80 encodes
            // as 33 content bytes.
            return new DERSequence(new ASN1Encodable[] {
                new ASN1Integer(readNumber(signData, 0)), new ASN1Integer(readNumber(signData, NUMBER_LENGTH))
            }).getEncoded();
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCard signByHash failure,signData={},privateKey={}",
                    DataHelper.dump4KPartData(signData), cardKey.dumpPublicKey(), e);
            throw new CryptoException("ECCCard signByHash failure", e);
        }
    }

    /**
     * @param signValue DER编码的签名值SEQUENCE{r, s}
     * @return 密码卡返回0时为true，否则为false
     */
    @Override
    public boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue)
            throws CryptoException {
        if (hashValue == null || hashValue.length == 0) {
            throw new CryptoParameterException("ECCCard verifyByHash missing hashValue");
        }
        if (signValue == null || signValue.length == 0) {
            throw new CryptoParameterException("ECCCard verifyByHash missing signData");
        }
        // The key is converted the same way as in signByHash, giving the curve id and affine
        // point.
        ECCCardPublicKey cardKey = (ECCCardPublicKey) ECCCardKeyHelper.buildPublicKey(publicKey);
        byte[] signData = new byte[SIGN_LENGTH];
        try {
            // signValue must be a DER SEQUENCE of exactly two elements; any parse problem is
            // reported as a thrown CryptoException rather than as false.
            ASN1Sequence sequence = ASN1Sequence.getInstance(signValue);
            if (sequence.size() != 2) {
                throw new IllegalArgumentException("sequence size=" + sequence.size());
            }
            // r goes to bytes 0 to 31 and s to 32 to 63; zero, negative or wider-than-32-byte
            // values throw into the catch.
            writeSignNumber(sequence.getObjectAt(0), signData, 0);
            writeSignNumber(sequence.getObjectAt(1), signData, NUMBER_LENGTH);
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("ECCCard verifyByHash failure: invalid signValue={}",
                    DataHelper.dump4KPartData(signValue), e);
            throw new CryptoException("ECCCard verifyByHash failure: invalid signValue", e);
        }
        // The card checks the digest against the 68-byte public record and the raw 64-byte
        // signature.
        int returnResult = cryptoAPI.externalVerifyECC(cardKey.getCurveId(), encodePublicKey(cardKey), hashValue,
                hashValue.length, signData);
        // Any non-zero card result, including a device error, is logged and becomes false; only
        // malformed input throws.
        if (returnResult != 0) {
            LoggerManager.exceptionLogger.error(
                    "ECCCard verifyByHash failure,returnResult={},hashValue={},publicKey={}",
                    NumberHelper.hex(returnResult), DataHelper.dump4KPartData(hashValue), cardKey.dumpPublicKey());
            return false;
        }
        return true;
    }

    @Override
    public byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        // Hashing never touches the card; both overloads delegate to ECCCardHashHelper.
        return ECCCardHashHelper.hash(mechanism, sourceData);
    }

    @Override
    public byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        return ECCCardHashHelper.hash(mechanism, sourceStream);
    }

    /**
     * 不支持：密码卡不做ECC加密
     */
    @Override
    public byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params)
            throws CryptoException {
        throw new CryptoException("ECCCard encrypt failure: ECC encryption is not supported by the card");
    }

    /**
     * 不支持：密码卡不做ECC解密
     */
    @Override
    public byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData, AlgorithmParameterSpec params)
            throws CryptoException {
        throw new CryptoException("ECCCard decrypt failure: ECC decryption is not supported by the card");
    }

    @Override
    public boolean checkIdleTest() throws CryptoException {
        // Delegates to idleTest, so both checks give the same answer.
        return idleTest();
    }

    @Override
    public boolean idleTest() throws CryptoException {
        return cryptoAPI.idleTest();
    }

    @Override
    public int ensureKeyIndexValid(int keyIndex) throws CryptoException {
        // Only positive indices pass and are returned unchanged; nothing else in this class uses a
        // key index.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("ECCCard invalid keyIndex=" + keyIndex);
        }
        return keyIndex;
    }

    /** 公钥数据：位长(4)|X(32)|Y(32) */
    private static byte[] encodePublicKey(ECCCardPublicKey key) {
        byte[] keyData = new byte[PUBLICKEYDATA_LENGTH];
        // Bytes 0 to 3 hold 256 as 00 00 01 00, then X and Y follow, each left-padded to 32 bytes.
        writeNumber(BigInteger.valueOf(KEY_BITS), keyData, 0, KEY_BITS_LENGTH);
        writeNumber(key.getW().getAffineX(), keyData, KEY_BITS_LENGTH);
        writeNumber(key.getW().getAffineY(), keyData, KEY_BITS_LENGTH + NUMBER_LENGTH);
        return keyData;
    }

    /** 私钥数据：位长(4)|D(32) */
    private static byte[] encodePrivateKey(ECCCardExternalPrivateKey key) {
        byte[] keyData = new byte[PRIVATEKEYDATA_LENGTH];
        // Same prefix as the public record, followed by D left-padded to 32 bytes.
        writeNumber(BigInteger.valueOf(KEY_BITS), keyData, 0, KEY_BITS_LENGTH);
        writeNumber(key.getD(), keyData, KEY_BITS_LENGTH);
        return keyData;
    }

    /** DER签名中的r或s写为32字节 */
    private static void writeSignNumber(ASN1Encodable number, byte[] data, int off) {
        // getInstance throws for elements that are not INTEGERs, which verifyByHash catches.
        BigInteger value = ASN1Integer.getInstance(number).getValue();
        // The raw signature field is unsigned, so non-positive values are refused before writing.
        if (value.signum() <= 0) {
            throw new IllegalArgumentException("sign number is not positive");
        }
        writeNumber(value, data, off);
    }

    private static BigInteger readNumber(byte[] data, int off) {
        // Reads 32 bytes from off as an unsigned big-endian integer, so a leading 0x80 byte still
        // gives a positive value.
        return new BigInteger(1, data, off, NUMBER_LENGTH);
    }

    private static void writeNumber(BigInteger number, byte[] data, int off) {
        writeNumber(number, data, off, NUMBER_LENGTH);
    }

    private static void writeNumber(BigInteger number, byte[] data, int off, int length) {
        // Left-pads with zeros to length bytes, drops any sign byte, and throws
        // IllegalArgumentException when the value needs more than length bytes.
        BigIntegers.asUnsignedByteArray(number, data, off, length);
    }
}
