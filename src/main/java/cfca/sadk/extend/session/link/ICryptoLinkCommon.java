/*
 * Declares library loading and device and session handle management for the crypto card.
 * openSession takes the long handle that openDevice returns. Every method may throw
 * CryptoException.
 */
package cfca.sadk.extend.session.link;

import cfca.sadk.extend.session.CryptoException;

/**
 * 对接库加载、设备与会话管理接口
 */
public interface ICryptoLinkCommon {

    void loadSDFLib(String sdfLibPath) throws CryptoException;

    void unloadLib() throws CryptoException;

    long openDevice() throws CryptoException;

    int closeDevice(long deviceHandle) throws CryptoException;

    long openSession(long deviceHandle) throws CryptoException;

    int closeSession(long sessionHandle) throws CryptoException;

    int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException;

    int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException;

    int idleTest(long sessionHandle) throws CryptoException;
}
