/*
 * Low-level call surface to the crypto card. Each int-returning operation gives the card's return
 * code, with 0 for success, and passes results back through caller-allocated arrays sized to the
 * formats in the class comment. Methods named internal work on a key held in the card at keyIndex,
 * while external ones take the key bytes from the caller.
 */
package cfca.sadk.extend.session.bridge;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡访问接口：每次调用从会话池取得会话句柄，调用完成后归还
 * <p>
 * 返回值为密码卡返回码，0表示成功。密钥数据格式：ECC/SM2公钥68字节(位长|X|Y)，私钥36字节(位长|D)，
 * 签名64字节(R|S)，密文X|Y|C3|L|C2；RSA公钥1028字节(位长|m|e)，私钥2820字节。
 */
public interface ICryptoBridge {

    String getDeviceInfo() throws CryptoException;

    boolean idleTest() throws CryptoException;

    /**
     * The output buffer must fit the 68-byte ECC public key format: bit length, then X, then Y.
     */
    int exportProtectECCKey(byte[] publicKeyDataOutput) throws CryptoException;

    int importEncryptedECCKeyPairs(int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException;

    /**
     * Callers allocate 1028 bytes for publicKeyData and 2820 for privateKeyData, matching the RSA
     * formats above.
     */
    int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    int exportPublicKeyRSA(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException;

    int exportPublicKeyECC(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    /**
     * dataOutputSize is an int array used to carry the output length back, because the return
     * value is taken by the card code.
     */
    int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
            throws CryptoException;

    int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
            throws CryptoException;

    int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
            throws CryptoException;

    int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize)
            throws CryptoException;

    int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException;

    int externalSignECC(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] dataOutput)
            throws CryptoException;

    int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException;

    int externalVerifyECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature)
            throws CryptoException;

    int internalEncryptECC(int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput)
            throws CryptoException;

    int externalEncryptECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput)
            throws CryptoException;

    /**
     * For decryption, dataLength is likewise an array that carries the plaintext length back to
     * the caller.
     */
    int internalDecryptECC(int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength)
            throws CryptoException;

    int externalDecryptECC(int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength)
            throws CryptoException;
}
