/*
 * Declares the SM2/ECC operations a card link offers. Each takes a session handle as its first
 * argument, returns an int and may throw CryptoException. Most come in internal/external pairs:
 * internal ones name a key held in the card by keyIndex, and external ones take key bytes from the
 * caller. Results go into byte arrays the caller passes in, so the caller sizes them before the
 * call.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡SM2/ECC算法接口
 */
public interface ICryptoLinkPartSM2 {

    /**
     * Both halves of the new key pair come back through publicKeyData and privateKeyData, so both
     * arrays must be allocated and large enough before the call.
     */
    int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData)
            throws CryptoException;

    int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException;

    int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData)
            throws CryptoException;

    int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput)
            throws CryptoException;

    int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength,
            byte[] dataOutput) throws CryptoException;

    int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature)
            throws CryptoException;

    int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput, int hashLength,
            byte[] signature) throws CryptoException;

    int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength,
            byte[] dataOutput) throws CryptoException;

    int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput, int dataLength,
            byte[] dataOutput) throws CryptoException;

    /**
     * The decrypt methods take no input length, and they take the output length as an int[] rather
     * than an int, which lets the callee write a length back to the caller.
     */
    int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) throws CryptoException;

    int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) throws CryptoException;
}
