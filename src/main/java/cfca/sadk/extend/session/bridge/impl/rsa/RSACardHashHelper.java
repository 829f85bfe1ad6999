/*
 * Produces the DER-encoded DigestInfo that PKCS#1 v1.5 RSA signing uses. It either hashes a byte
 * array or a stream, or wraps a hash the caller already has. Each path first resolves the hash
 * algorithm from the Mechanism type, then encodes that algorithm's OID with NULL parameters
 * alongside the hash value.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * RSA签名的杂凑与DigestInfo编码，杂凑算法取自签名方案名中"with"之前的部分(如SHA256withRSA)
 */
final class RSACardHashHelper {

    /** 读取数据流的分块大小 */
    private static final int BUFFER_SIZE = 4096;

    /**
     * 支持的杂凑算法
     */
    private enum HashAlgorithm {
        /**
         * Constant names must equal the upper-cased prefix of the scheme name, because
         * findHashAlgorithm compares against name(); renaming one stops its schemes from
         * resolving. Each supplier creates a fresh digest per call, so calls share no digest
         * state.
         */
        SHA1(X509ObjectIdentifiers.id_SHA1, SHA1Digest::new),
        SHA224(NISTObjectIdentifiers.id_sha224, SHA224Digest::new),
        SHA256(NISTObjectIdentifiers.id_sha256, SHA256Digest::new),
        SHA384(NISTObjectIdentifiers.id_sha384, SHA384Digest::new),
        SHA512(NISTObjectIdentifiers.id_sha512, SHA512Digest::new),
        SM3(GMObjectIdentifiers.sm3, SM3Digest::new);

        private final ASN1ObjectIdentifier oid;
        private final Supplier<Digest> digestFactory;

        HashAlgorithm(ASN1ObjectIdentifier oid, Supplier<Digest> digestFactory) {
            this.oid = oid;
            this.digestFactory = digestFactory;
        }
    }

    private RSACardHashHelper() {
    }

    /**
     * @return 数据杂凑值的DER编码DigestInfo
     * @throws CryptoException 签名方案不支持或数据为空
     */
    static byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        // The mechanism is resolved before the null check, so an unsupported scheme is reported
        // even when the data is also null.
        HashAlgorithm algorithm = findHashAlgorithm(mechanism);
        if (sourceData == null) {
            throw new CryptoParameterException("RSACard hashDigestInfo missing sourceData");
        }
        Digest digest = algorithm.digestFactory.get();
        digest.update(sourceData, 0, sourceData.length);
        return encodeDigestInfo(algorithm, digest);
    }

    /**
     * 分块读取数据流至结尾(不关闭数据流)，计算杂凑值
     *
     * @return 数据杂凑值的DER编码DigestInfo
     * @throws CryptoException 签名方案不支持、数据流为空或读取失败
     */
    static byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        HashAlgorithm algorithm = findHashAlgorithm(mechanism);
        if (sourceStream == null) {
            throw new CryptoParameterException("RSACard hashDigestInfo missing sourceStream");
        }
        Digest digest = algorithm.digestFactory.get();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int length;
            // Reads until end of stream and leaves the stream open for the caller to close.
            while ((length = sourceStream.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new CryptoException("RSACard hashDigestInfo read sourceStream failure", e);
        }
        return encodeDigestInfo(algorithm, digest);
    }

    /**
     * @param hashValue 杂凑值，长度须与方案的杂凑算法一致
     * @return 杂凑值的DER编码DigestInfo
     * @throws CryptoException 签名方案不支持、杂凑值为空或长度不符
     */
    static byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException {
        HashAlgorithm algorithm = findHashAlgorithm(mechanism);
        // A fresh digest is created only to learn the expected length: 32 bytes for SHA256 and
        // SM3, 20 for SHA1. A 20-byte value under SHA256withRSA is rejected, with both lengths in
        // the message.
        int digestLength = algorithm.digestFactory.get().getDigestSize();
        if (hashValue == null || hashValue.length != digestLength) {
            throw new CryptoParameterException("RSACard buildDigestInfo invalid hashLength: "
                    + (hashValue == null ? -1 : hashValue.length) + ",required=" + digestLength + ",mechanism=" + mechanism);
        }
        return encodeDigestInfo(algorithm, hashValue);
    }

    private static byte[] encodeDigestInfo(HashAlgorithm algorithm, Digest digest) throws CryptoException {
        byte[] hashValue = new byte[digest.getDigestSize()];
        digest.doFinal(hashValue, 0);
        return encodeDigestInfo(algorithm, hashValue);
    }

    private static byte[] encodeDigestInfo(HashAlgorithm algorithm, byte[] hashValue) throws CryptoException {
        try {
            // For SHA-256 the result is 51 bytes: a 19-byte DER prefix holding the OID and NULL,
            // then the 32-byte hash.
            return new DigestInfo(new AlgorithmIdentifier(algorithm.oid, DERNull.INSTANCE), hashValue)
                    .getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CryptoException("RSACard encode DigestInfo failure", e);
        }
    }

    private static HashAlgorithm findHashAlgorithm(Mechanism mechanism) throws CryptoParameterException {
        String type = mechanism == null ? null : mechanism.getMechanismType();
        String upperType = type == null ? "" : type.toUpperCase(Locale.ROOT);
        int index = upperType.indexOf("WITH");
        // index > 0 requires text before WITH. sha256WithRSA upper-cases to SHA256WITHRSA, WITH is
        // at index 6, and the name is SHA256. SHA-256withRSA gives SHA-256, which matches no
        // constant, and a null mechanism or type has no WITH; both reach the exception below.
        if (index > 0) {
            String hashName = upperType.substring(0, index);
            for (HashAlgorithm algorithm : HashAlgorithm.values()) {
                if (algorithm.name().equals(hashName)) {
                    return algorithm;
                }
            }
        }
        throw new CryptoParameterException("RSACard unsupported hash mechanism: " + mechanism);
    }
}
