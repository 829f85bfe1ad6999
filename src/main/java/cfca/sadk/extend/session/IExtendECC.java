/*
 * Contract for ECC work against a crypto device: key generation, hash-based signing and
 * verification, hashing, encryption, decryption, health checks and key-index validation. Every
 * operation reports failure through CryptoException. Callers compute a digest with one of the hash
 * overloads and pass it to signByHash or verifyByHash, which exchange DER-encoded ECDSA
 * signatures.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * ECC算法接口，签名为DER编码的ECDSA签名
 */
public interface IExtendECC {

    KeyPair generateKeyPair(boolean isExport, int keyLength, int keyUsage, int curveId) throws CryptoException;

    byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException;

    boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException;

    byte[] hash(Mechanism mechanism, byte[] sourceData) throws CryptoException;

    byte[] hash(Mechanism mechanism, InputStream sourceStream) throws CryptoException;

    byte[] encrypt(PublicKey publicKey, byte[] sourceData, AlgorithmParameterSpec params) throws CryptoException;

    byte[] decrypt(PrivateKey privateKey, byte[] eccEncryptData, AlgorithmParameterSpec params) throws CryptoException;

    boolean checkIdleTest() throws CryptoException;

    boolean idleTest() throws CryptoException;

    int ensureKeyIndexValid(int keyIndex) throws CryptoException;
}
