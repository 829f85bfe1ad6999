/*
 * Wraps an RSAPrivateCrtKey, forwarding every key getter to it. At construction it encodes the key
 * once into the card's fixed 2820-byte private key layout, kept in jniEncodedBytes. The layout
 * reuses the header, field widths and encoders of RSACardDummyPublicKey, so a change to those
 * constants changes both formats together.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.HALF_NUMBER_LENGTH;
import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.NUMBER_LENGTH;
import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.encodeBits;
import static cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummyPublicKey.encodeNumber;

import cfca.sadk.extend.session.CryptoParameterException;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * RSA私钥包装：委托给原私钥，并持有密码卡私钥数据格式
 * (2820字节：位长(4)|m|e|d(各512)|p|q|dp|dq|qinv(各256))的编码；缺少的CRT参数为0时按0编码
 */
public final class RSACardDummyPrivateKey implements RSAPrivateCrtKey {

    private static final long serialVersionUID = 1L;

    /** 私钥数据长度 */
    static final int PRIVATEKEYDATA_LENGTH = RSACardDummyPublicKey.PUBLICKEYDATA_LENGTH + NUMBER_LENGTH
            + 5 * HALF_NUMBER_LENGTH;

    private final RSAPrivateCrtKey key;

    /** 本地库缓存的私钥引用，由本地库填写 */
    private final long[] privateKeyRef = new long[1];

    /** 模长字节数 */
    final int moduleBytesLength;

    /** 密码卡私钥数据格式的编码 */
    final byte[] jniEncodedBytes;

    /**
     * @param key RSA私钥(CRT形式，普通私钥的CRT参数为0)
     * @throws CryptoParameterException 私钥为空或数值超过4096位密钥的字段宽度
     */
    public RSACardDummyPrivateKey(RSAPrivateCrtKey key) throws CryptoParameterException {
        // Only the modulus is required. A null exponent or CRT value is written as zeros by
        // encodeNumber, so a key whose CRT getters return null or zero still encodes.
        if (key == null || key.getModulus() == null) {
            throw new CryptoParameterException("RSACardDummyPrivateKey missing privateKey");
        }
        this.key = key;
        BigInteger modulus = key.getModulus();
        // Modulus length rounded up to whole bytes: 2048 bits gives 256, and 2047 bits also gives
        // 256.
        this.moduleBytesLength = (modulus.bitLength() + 7) / 8;
        this.jniEncodedBytes = new byte[PRIVATEKEYDATA_LENGTH];
        // Fields go in fixed order, and each encodeNumber returns the next offset. The bit length
        // sits at 0, m at 4, e at 516, d at 1028, p at 1540, q at 1796, dp at 2052, dq at 2308 and
        // qinv at 2564, ending at 2820. A value wider than its field throws, so no key object is
        // created.
        int offset = encodeBits(modulus.bitLength(), jniEncodedBytes);
        offset = encodeNumber(modulus, jniEncodedBytes, offset, NUMBER_LENGTH);
        offset = encodeNumber(key.getPublicExponent(), jniEncodedBytes, offset, NUMBER_LENGTH);
        offset = encodeNumber(key.getPrivateExponent(), jniEncodedBytes, offset, NUMBER_LENGTH);
        offset = encodeNumber(key.getPrimeP(), jniEncodedBytes, offset, HALF_NUMBER_LENGTH);
        offset = encodeNumber(key.getPrimeQ(), jniEncodedBytes, offset, HALF_NUMBER_LENGTH);
        offset = encodeNumber(key.getPrimeExponentP(), jniEncodedBytes, offset, HALF_NUMBER_LENGTH);
        offset = encodeNumber(key.getPrimeExponentQ(), jniEncodedBytes, offset, HALF_NUMBER_LENGTH);
        encodeNumber(key.getCrtCoefficient(), jniEncodedBytes, offset, HALF_NUMBER_LENGTH);
    }

    /**
     * @return 本密钥的单元素数组，本地库可在其中缓存私钥引用
     */
    long[] getPrivateKeyRef() {
        // Returns the same array on every call, so whatever is stored into it stays tied to this
        // key object.
        return privateKeyRef;
    }

    /**
     * @return 日志用的公钥部分信息(位长、模的MD5、公钥指数)，不含私钥数值
     */
    public String dumpPublicKey() {
        // Logs only public values; nothing from d, the primes or jniEncodedBytes is included.
        return RSACardDummyPublicKey.dumpPublicKey(key.getModulus(), key.getPublicExponent());
    }

    @Override
    public BigInteger getModulus() {
        return key.getModulus();
    }

    @Override
    public BigInteger getPublicExponent() {
        return key.getPublicExponent();
    }

    @Override
    public BigInteger getPrivateExponent() {
        return key.getPrivateExponent();
    }

    @Override
    public BigInteger getPrimeP() {
        return key.getPrimeP();
    }

    @Override
    public BigInteger getPrimeQ() {
        return key.getPrimeQ();
    }

    @Override
    public BigInteger getPrimeExponentP() {
        return key.getPrimeExponentP();
    }

    @Override
    public BigInteger getPrimeExponentQ() {
        return key.getPrimeExponentQ();
    }

    @Override
    public BigInteger getCrtCoefficient() {
        return key.getCrtCoefficient();
    }

    @Override
    public String getAlgorithm() {
        return key.getAlgorithm();
    }

    @Override
    public String getFormat() {
        return key.getFormat();
    }

    @Override
    public byte[] getEncoded() {
        return key.getEncoded();
    }
}
