/*
 * Implements ICryptoLink by handing each call, with its arguments and results unchanged, to one of
 * three parts built over the same JNISDF object. Library, device, session, status and idle calls
 * go to the common part, RSA calls go to the RSA part, and ECC calls go to the SM2 part. The class
 * keeps no state beyond these final parts, so the handles from openDevice and openSession are held
 * by the caller and passed back in. The warning time threshold reaches all three parts, but the
 * idle-test flag reaches only the common part.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLink;

import cryptokit.jni.JNISDF;

/**
 * 基于JNI SDF库的密码卡访问接口：库加载与会话、RSA、SM2/ECC三部分共用一个Native接口操作对象
 */
public final class CryptoLinkImp implements ICryptoLink {

    /**
     * Receives library loading, device and session handles, login status, device info and idle
     * tests.
     */
    private final CryptoLinkCommonImp common;
    /**
     * Receives RSA key generation, public key export and the raw key operations.
     */
    private final CryptoLinkPartRSAImp partRSA;
    /**
     * Receives ECC key generation, protect key export, encrypted key import, signing,
     * verification, encryption and decryption.
     */
    private final CryptoLinkPartSM2Imp partSM2;

    /**
     * @param jnisdf               Native接口操作对象
     * @param warningTimeThreshold 告警时间阈值
     * @param supportIdleTest      是否支持保持连接测试
     */
    public CryptoLinkImp(JNISDF jnisdf, long warningTimeThreshold, boolean supportIdleTest) {
        // All three parts are built over the same jnisdf instance, so they share one native
        // interface object. Only the common part is given supportIdleTest.
        this.common = new CryptoLinkCommonImp(jnisdf, warningTimeThreshold, supportIdleTest);
        this.partRSA = new CryptoLinkPartRSAImp(jnisdf, warningTimeThreshold);
        this.partSM2 = new CryptoLinkPartSM2Imp(jnisdf, warningTimeThreshold);
    }

    @Override
    public void loadSDFLib(String sdfLibPath) throws CryptoException {
        common.loadSDFLib(sdfLibPath);
    }

    @Override
    public void unloadLib() throws CryptoException {
        common.unloadLib();
    }

    /**
     * The returned device handle is what closeDevice and openSession expect back.
     */
    @Override
    public long openDevice() throws CryptoException {
        return common.openDevice();
    }

    @Override
    public int closeDevice(long deviceHandle) throws CryptoException {
        return common.closeDevice(deviceHandle);
    }

    /**
     * The session handle returned here is the first argument of every status, info, RSA and ECC
     * call in this class.
     */
    @Override
    public long openSession(long deviceHandle) throws CryptoException {
        return common.openSession(deviceHandle);
    }

    @Override
    public int closeSession(long sessionHandle) throws CryptoException {
        return common.closeSession(sessionHandle);
    }

    /**
     * pucStatus and deviceInfo are caller-supplied arrays handed straight to the common part. The
     * int returned is that part's status, passed through unchanged.
     */
    @Override
    public int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException {
        return common.getLoginStatus(sessionHandle, pucStatus);
    }

    @Override
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
        return common.getDeviceInfo(sessionHandle, deviceInfo);
    }

    /**
     * supportIdleTest was given only to the common part, so any effect of that flag on this call
     * lies there.
     */
    @Override
    public int idleTest(long sessionHandle) throws CryptoException {
        return common.idleTest(sessionHandle);
    }

    /**
     * Generated key data comes back through the caller's two arrays rather than as a return value.
     * The int is only the status.
     */
    @Override
    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData)
            throws CryptoException {
        return partRSA.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
    }

    @Override
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData)
            throws CryptoException {
        return partRSA.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
    }

    /**
     * External operations take key data from the caller, while internal ones name a card key by
     * keyIndex. In both, dataOutputSize carries the output length back because the return value is
     * the status.
     */
    @Override
    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        return partRSA.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput,
                dataOutputSize);
    }

    @Override
    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException {
        return partRSA.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
    }

    @Override
    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) throws CryptoException {
        return partRSA.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
    }

    @Override
    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputSize) throws CryptoException {
        return partRSA.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput,
                dataOutputSize);
    }

    /**
     * ECC methods take algID or algType next to the key data or keyIndex. These are passed through
     * untouched, so the algorithm is chosen inside the SM2 part.
     */
    @Override
    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData,
            byte[] privateKeyData) throws CryptoException {
        return partSM2.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
    }

    @Override
    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData)
            throws CryptoException {
        return partSM2.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
    }

    @Override
    public int exportProtectECCKey(long sessionHandle, byte[] publicKeyData) throws CryptoException {
        return partSM2.exportProtectECCKey(sessionHandle, publicKeyData);
    }

    @Override
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] encryptedKeyCipherData)
            throws CryptoException {
        return partSM2.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
    }

    /**
     * hashLength travels separately from hashInput, so the buffer handed down may be longer than
     * the hash it holds.
     */
    @Override
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput)
            throws CryptoException {
        return partSM2.internalSignECC(sessionHandle, keyIndex, hashInput, hashLength, signOutput);
    }

    @Override
    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput, int hashLength,
            byte[] dataOutput) throws CryptoException {
        return partSM2.externalSignECC(sessionHandle, algID, privateKeyData, hashInput, hashLength, dataOutput);
    }

    @Override
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature)
            throws CryptoException {
        return partSM2.internalVerifyECC(sessionHandle, keyIndex, hashInput, hashLength, signature);
    }

    @Override
    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput,
            int hashLength, byte[] signature) throws CryptoException {
        return partSM2.externalVerifyECC(sessionHandle, algID, publicKeyData, hashInput, hashLength, signature);
    }

    @Override
    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength,
            byte[] dataOutput) throws CryptoException {
        return partSM2.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
    }

    @Override
    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput,
            int dataLength, byte[] dataOutput) throws CryptoException {
        return partSM2.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
    }

    /**
     * Decryption returns its plaintext length through dataOutputLength, whereas encryption takes
     * its input length as a plain int dataLength.
     */
    @Override
    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) throws CryptoException {
        return partSM2.internalDecryptECC(sessionHandle, keyIndex, algID, dataInput, dataOutput, dataOutputLength);
    }

    @Override
    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputLength) throws CryptoException {
        return partSM2.externalDecryptECC(sessionHandle, algID, privateKeyData, dataInput, dataOutput,
                dataOutputLength);
    }
}
