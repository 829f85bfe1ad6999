/*
 * Contract for device-backed RSA: key pair generation, PKCS#1 v1.5 signing and verification of an
 * already encoded DigestInfo, encryption, decryption and an idle check. It also provides helpers
 * that either hash data into a DigestInfo or wrap a given hash for a Mechanism.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * RSA算法接口，签名与验签针对DigestInfo编码，填充方式为PKCS#1 v1.5
 */
public interface IExtendRSA {

    KeyPair generateKeyPair(boolean isExport, int bitLength, int keyIndex, int keyUsage) throws CryptoException;

    /**
     * Takes the encoded DigestInfo, not the raw hash, so build it first with hashDigestInfo or
     * buildDigestInfo.
     */
    byte[] signByHash(PrivateKey privateKey, byte[] digestInfoBytes) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] digestInfoBytes, byte[] signData) throws CryptoException;

    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    boolean idleTest() throws CryptoException;

    int ensureKeyIndexValid(int keyIndex) throws CryptoException;

    byte[] hashDigestInfo(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    byte[] hashDigestInfo(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    byte[] buildDigestInfo(Mechanism mechanism, byte[] hashValue) throws CryptoException;
}
