/*
 * Hashes data for ECC signing, choosing the digest from the part of the Mechanism type before
 * WITH. Input comes either from a byte array in one update or from a stream read in 4096-byte
 * chunks. A null or unsupported mechanism, or null input, ends in CryptoParameterException; a
 * stream read error ends in CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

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

/**
 * ECC签名杂凑工具类：按签名方案名中"with"之前的杂凑算法计算杂凑值
 */
public final class ECCCardHashHelper {

    private static final int BUFFER_SIZE = 4096;

    private ECCCardHashHelper() {

    }

    /**
     * @param mechanism  签名方案，如SHA256withECDSA
     * @param sourceData 源数据
     * @return 杂凑值
     * @throws CryptoException CryptoParameterException-参数为空或杂凑算法不支持
     */
    public static byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException {
        // The null check runs before the mechanism lookup, so null data is reported even when the
        // mechanism is also unsupported.
        if (sourceData == null) {
            throw new CryptoParameterException("ECCCard hash failure with null sourceData");
        }
        Digest digest = buildDigest(mechanism);
        digest.update(sourceData, 0, sourceData.length);
        return doFinal(digest);
    }

    /**
     * @param mechanism    签名方案，如SHA256withECDSA
     * @param sourceStream 源数据流，读取至结束
     * @return 杂凑值
     * @throws CryptoException CryptoParameterException-参数为空或杂凑算法不支持
     *         CryptoException-读取失败
     */
    public static byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException {
        if (sourceStream == null) {
            throw new CryptoParameterException("ECCCard hash failure with null sourceStream");
        }
        Digest digest = buildDigest(mechanism);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int length;
            // Reads until end of stream but leaves the stream open, so closing it stays with the
            // caller.
            while ((length = sourceStream.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        } catch (IOException e) {
            throw new CryptoException("ECCCard hash failure with reading sourceStream", e);
        }
        return doFinal(digest);
    }

    private static Digest buildDigest(Mechanism mechanism) throws CryptoParameterException {
        String type = mechanism == null ? null : mechanism.getMechanismType();
        // Example: SHA256withECDSA upper-cases to SHA256WITHECDSA, WITH sits at index 6, and the
        // prefix SHA256 selects SHA256Digest. A type without WITH yields an empty name, which
        // falls to the default branch.
        int index = type == null ? -1 : type.toUpperCase(Locale.ROOT).indexOf("WITH");
        String hashName = index < 0 ? "" : type.substring(0, index).toUpperCase(Locale.ROOT);
        switch (hashName) {
            case "SHA1":
                return new SHA1Digest();
            case "SHA224":
                return new SHA224Digest();
            case "SHA256":
                return new SHA256Digest();
            case "SHA384":
                return new SHA384Digest();
            case "SHA512":
                return new SHA512Digest();
            case "SM3":
                return new SM3Digest();
            default:
                throw new CryptoParameterException("ECCCard hash failure with not support mechanism: " + mechanism);
        }
    }

    private static byte[] doFinal(Digest digest) {
        // The output is sized from the digest: 32 bytes for SHA-256 or SM3, 64 for SHA-512.
        // doFinal also resets the digest.
        byte[] hashValue = new byte[digest.getDigestSize()];
        digest.doFinal(hashValue, 0);
        return hashValue;
    }
}
