/*
 * Declares RSA operations over a session handle. Internal methods name a card key by keyIndex,
 * while external ones pass key data as byte arrays. Results are written into caller-supplied
 * arrays.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * 密码卡RSA算法接口
 */
public interface ICryptoLinkPartRSA {

    int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData)
            throws CryptoException;

    int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) throws CryptoException;

    /**
     * dataOutputSize is an array so the output length can be passed back alongside the int status.
     */
    int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException;

    int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException;

    int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException;

    int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException;
}
