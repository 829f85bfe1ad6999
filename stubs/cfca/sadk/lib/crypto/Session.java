/*
 * Stand-in for the SADK's cfca.sadk.lib.crypto.Session: the crypto session interface that the
 * SADK's libraries (its software library BCSoftLib, and ExtendLib here) implement.
 */
package cfca.sadk.lib.crypto;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;

public interface Session {

    Key generateKey(Mechanism mechanism) throws PKIException;

    Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException;

    KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException;

    boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException;

    byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData) throws PKIException;

    boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData) throws PKIException;

    byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException;

    byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException;

    void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out) throws PKIException;

    void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out) throws PKIException;

    PublicKey exportEncPublicKey() throws PKIException;

    boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException;

    boolean checkIdleTest() throws PKIException;

    Provider getProvider();

    String getProviderName();

    String getDeviceName();

    int getDeviceType();

    boolean useJniNativeOperation() throws PKIException;
}
