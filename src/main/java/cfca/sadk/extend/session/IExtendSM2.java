package cfca.sadk.extend.session;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * SM2算法接口
 */
public interface IExtendSM2 {

    /**
     * 生成SM2密钥对
     *
     * @param isExport true导出密钥对，false使用密码卡内keyIndex位置的密钥
     * @param keyIndex 密码卡内密钥索引
     * @param keyUsage 密码卡内密钥用途（签名密钥、加密密钥）
     * @return 密钥对
     * @throws CryptoException 生成失败
     */
    KeyPair generateKeyPair(boolean isExport, int keyIndex, int keyUsage) throws CryptoException;

    /**
     * @return RAW(R|S)格式的64字节签名
     */
    byte[] signByHash(PrivateKey privateKey, byte[] hashValue) throws CryptoException;

    /**
     * @param signValue RAW(R|S)格式的64字节签名
     */
    boolean verifyByHash(PublicKey publicKey, byte[] hashValue, byte[] signValue) throws CryptoException;

    /**
     * @param key SM2密钥，计算SM3(Z|M)；为null时计算SM3(M)
     */
    byte[] sm3(GMTKey key, byte[] sourceData) throws CryptoException;

    /**
     * @param key SM2密钥，计算SM3(Z|M)；为null时计算SM3(M)
     */
    byte[] sm3(GMTKey key, InputStream sourceStream) throws CryptoException;

    /**
     * @return RAW(C1C3C2)格式的密文，C1=X|Y
     */
    byte[] encrypt(PublicKey publicKey, byte[] sourceData) throws CryptoException;

    /**
     * @param encryptData RAW(C1C3C2)格式的密文，C1=X|Y
     */
    byte[] decrypt(PrivateKey privateKey, byte[] encryptData) throws CryptoException;

    /**
     * @return 密码卡的SM2保护公钥
     */
    PublicKey exportSM2ProtectKey() throws CryptoException;

    /**
     * @param encryptKeyData 保护公钥加密的私钥RAW(C1C3C2)密文(128字节)|X|Y
     */
    boolean importSM2EncryptKeyPair(int keyIndex, byte[] encryptKeyData) throws CryptoException;

    boolean idleTest() throws CryptoException;
}
