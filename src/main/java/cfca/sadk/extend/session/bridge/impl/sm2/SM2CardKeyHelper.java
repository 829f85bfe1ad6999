/*
 * Turns SM2 keys into the card key classes of this package, either from existing key objects or
 * from raw public or private key bytes. The object-based builders return card keys as they are and
 * convert a GMTPublicKey or GMTPrivateKey by copying its coordinate and private value bytes; they
 * refuse any other type. The byte-based builders check for null input and, for internal keys, a
 * positive key index, then hand the parsing to the key classes and turn any failure into a logged
 * CryptoException. Two package-level helpers render a key's public part as summary text.
 */
package cfca.sadk.extend.session.bridge.impl.sm2;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 矩阵-SM2密钥创建工具类
 */
public final class SM2CardKeyHelper {

    /**
     * Only static members are used, and the private constructor blocks instances.
     */
    private SM2CardKeyHelper() {

    }

    /**
     * 通过内部/外部公钥创建密钥
     *
     * @param publicKey 内部/外部公钥
     * @return PublicKey
     * @throws CryptoException 创建公钥异常 CryptoParameterException-参数publicKey为空 CryptoException-publicKey非矩阵-SM2公钥
     */
    public static final PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
        // Null raises CryptoParameterException, while an unsupported key type further down raises
        // plain CryptoException.
        if (publicKey == null) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null publicKey");
        }
        PublicKey pubKey;
        // A key that is already an SM2CardPublicKey is returned as the same object. Only a
        // GMTPublicKey is rebuilt, from its X and Y coordinate bytes, and any other PublicKey type
        // is refused.
        if (publicKey instanceof SM2CardPublicKey) {
            pubKey = publicKey;
        } else if (publicKey instanceof GMTPublicKey) {
            GMTPublicKey gmtKey = (GMTPublicKey) publicKey;
            pubKey = new SM2CardPublicKey(gmtKey.getPubXByBytes(), gmtKey.getPubYByBytes());
        } else {
            throw new CryptoException("SM2Card buildExternalPublicKey failure with not support key: " + publicKey.getClass());
        }
        return pubKey;
    }

    /**
     * 通过外部公钥字节数组创建密钥
     *
     * @param pubKeyData 外部公钥字节数组
     * @return GMTPublicKey
     * @throws CryptoException 创建公钥异常 CryptoParameterException-参数pubKeyData为空
     */
    public static final GMTPublicKey buildExternalPublicKey(byte[] pubKeyData) throws CryptoException {
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildExternalPublicKey failure with null pubKeyData");
        }
        // Any exception from the key parser, checked or runtime, is logged with a dump of the
        // input bytes and rethrown as CryptoException with the original kept as its cause.
        try {
            return SM2CardPublicKey.buildExternalKey(pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildExternalPublicKey failure with invalid pubKeyData: {}",
                        DataHelper.dump4KPartData(pubKeyData), e);
            }
            throw new CryptoException("SM2Card buildExternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 通过内部公钥字节数组创建密钥
     *
     * @param keyIndex   内部密钥索引
     * @param keyUsage   内部密钥类型（签名密钥、加密密钥）
     * @param pubKeyData 内部公钥字节数组
     * @return GMTPublicKey
     * @throws CryptoException 创建公钥异常 CryptoParameterException-参数keyIndex<=0或pubKeyData为空
     */
    public static final GMTPublicKey buildInternalPublicKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        // Index 0 and negative indexes are refused before parsing, so keyIndex=0 fails here even
        // with valid pubKeyData, while keyUsage is passed on without a check.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildInternalPublicKey failure with null pubKeyData");
        }
        try {
            return SM2CardPublicKey.buildInternalKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildInternalPublicKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPublicKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 通过私钥创建内部/外部私钥
     *
     * @param privateKey 私钥对象（内部/外部私钥均可）
     * @return PrivateKey
     * @throws CryptoException 创建私钥异常 CryptoParameterException-参数privateKey为空 CryptoException-privateKey非矩阵-SM2私钥
     */
    public static final PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null privateKey");
        }
        PrivateKey privKey;
        // Both card private key kinds pass through unchanged. A GMTPrivateKey is copied into an
        // external card key from its private value D plus the X and Y bytes of its own public key,
        // so the result carries the whole key pair.
        if (privateKey instanceof SM2CardExternalPrivateKey) {
            privKey = privateKey;
        } else if (privateKey instanceof SM2CardInternalPrivateKey) {
            privKey = privateKey;
        } else if (privateKey instanceof GMTPrivateKey) {
            GMTPrivateKey gmtKey = (GMTPrivateKey) privateKey;
            GMTPublicKey pubKey = gmtKey.getSM2PublicKey();
            privKey = new SM2CardExternalPrivateKey(gmtKey.getDByBytes(), pubKey.getPubXByBytes(), pubKey.getPubYByBytes());
        } else {
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with not support key: " + privateKey.getClass());
        }
        return privKey;
    }

    /**
     * 通过外部私钥字节数组创建密钥
     *
     * @param priKeyData 外部私钥字节数组
     * @return GMTPrivateKey
     * @throws CryptoException 创建私钥异常 CryptoParameterException-参数priKeyData为空
     */
    public static final GMTPrivateKey buildExternalPrivateKey(byte[] priKeyData) throws CryptoException {
        if (priKeyData == null) {
            throw new CryptoParameterException("SM2Card buildExternalPrivateKey failure with null priKeyData");
        }
        try {
            return SM2CardExternalPrivateKey.buildExternalSoftKey(priKeyData);
        } catch (Exception e) {
            // Unlike the public key builders, the failure log records only the MD5 of the input
            // and never the private key bytes themselves.
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildExternalPrivateKey failure with invalid priKeyData: md5={}",
                        NumberHelper.md5(priKeyData), e);
            }
            throw new CryptoException("SM2Card buildExternalPrivateKey failure with invalid priKeyData", e);
        }
    }

    /**
     * 通过内部密钥索引及公钥创建私钥引用
     *
     * @param keyIndex 内部密钥索引
     * @param keyUsage 内部密钥类型（签名密钥、加密密钥）
     * @param pubKeyData 内部公钥字节数组
     * @return PrivateKey
     * @throws CryptoException 创建私钥异常 CryptoParameterException-参数keyIndex<=0或pubKeyData为空
     */
    public static final PrivateKey buildInternalPrivateKey(int keyIndex, int keyUsage, byte[] pubKeyData) throws CryptoException {
        // Builds a reference from the index, usage and public key bytes only; no private key
        // material is supplied, and the same index check as for internal public keys applies.
        if (keyIndex <= 0) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with keyIndex=" + keyIndex);
        }
        if (pubKeyData == null) {
            throw new CryptoParameterException("SM2Card buildInternalPrivateKey failure with null pubKeyData");
        }
        try {
            // Any exception from the constructor is caught below, logged with the index and a dump
            // of the public bytes, and rethrown as CryptoException.
            return new SM2CardInternalPrivateKey(keyIndex, keyUsage, pubKeyData);
        } catch (Exception e) {
            if (LoggerManager.exceptionLogger.isErrorEnabled()) {
                LoggerManager.exceptionLogger.error(
                        "SM2Card buildInternalPrivateKey failure with invalid pubKeyData: {}, keyIndex={}",
                        DataHelper.dump4KPartData(pubKeyData), keyIndex, e);
            }
            throw new CryptoException("SM2Card buildInternalPrivateKey failure with invalid pubKeyData", e);
        }
    }

    /**
     * 提取公钥信息摘要文本
     *
     * @param cardKey 私钥对象
     * @return String
     */
    static final String dumpPublicKey(GMTPrivateKey cardKey) {
        // A null key yields an empty string; otherwise the text comes from the key's public half
        // through the overload below.
        return cardKey == null ? "" : dumpPublicKey(cardKey.getSM2PublicKey());
    }

    /**
     * 提取公钥信息摘要文本
     *
     * @param cardKey 公钥对象
     * @return String
     */
    static final String dumpPublicKey(GMTPublicKey cardKey) {
        // The text is built from the X and Y coordinates and the default Z value of the key, and
        // null again maps to an empty string.
        return cardKey == null ? "" : SM2CardPublicKey.buildKeyInfo(cardKey.getPubX(), cardKey.getPubY(), cardKey.getDefaultZ());
    }
}
