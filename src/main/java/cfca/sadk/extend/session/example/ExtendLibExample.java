/*
 * Opens the shared session named by a config file and prints its device, its provider and the
 * idle-test result. Then, for SM2, RSA and ECC, it generates a key pair, signs the message and
 * verifies the signature. It also round-trips the same message through SM2 encryption with a new
 * pair and through SM4 in ECB mode. Ciphertexts are printed in hex and decrypted text as UTF-8.
 */
package cfca.sadk.extend.session.example;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.extend.session.ExtendLib;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;

/**
 * 示例：用Xml配置打开会话，对输入的文本做SM2、RSA、ECC签名验签，SM2加解密与SM4加解密
 * <p>
 * 参数：配置文件路径（默认 src/main/resources/cryptoInfo.xml）、文本（默认 "hello ExtendLib"）
 */
public final class ExtendLibExample {

    private ExtendLibExample() {
    }

    public static void main(String[] args) throws Exception {
        // The first argument overrides the config path and the second the message; either falls
        // back to its default when missing.
        String config = args.length > 0 ? args[0] : "src/main/resources/cryptoInfo.xml";
        byte[] message = (args.length > 1 ? args[1] : "hello ExtendLib").getBytes(StandardCharsets.UTF_8);

        Session session = ExtendLib.getSingleton(config);
        System.out.println("device: " + session.getDeviceName() + ", provider: " + session.getProviderName()
                + ", idle test: " + session.checkIdleTest());

        // Each row holds the key mechanism, the signature mechanism and the key size in bits,
        // which Integer.parseInt reads.
        String[][] jobs = { { Mechanism.SM2, Mechanism.SM3_SM2, "256" }, { Mechanism.RSA, Mechanism.SHA256_RSA, "2048" },
                { Mechanism.ECC, Mechanism.SHA256_ECDSA, "256" } };
        for (String[] job : jobs) {
            KeyPair keyPair = session.generateKeyPair(new Mechanism(job[0]), Integer.parseInt(job[2]));
            byte[] signature = session.sign(new Mechanism(job[1]), keyPair.getPrivate(), message);
            System.out.println(job[1] + " signature: " + Hex.toHexString(signature) + ", verified: "
                    + session.verify(new Mechanism(job[1]), keyPair.getPublic(), message, signature));
        }

        KeyPair sm2KeyPair = session.generateKeyPair(new Mechanism(Mechanism.SM2), 256);
        byte[] sm2Cipher = session.encrypt(new Mechanism(Mechanism.SM2), sm2KeyPair.getPublic(), message);
        System.out.println("SM2 ciphertext: " + Hex.toHexString(sm2Cipher) + ", decrypted: " + new String(
                session.decrypt(new Mechanism(Mechanism.SM2), sm2KeyPair.getPrivate(), sm2Cipher), StandardCharsets.UTF_8));

        // A fresh SM4 key serves both encryption and decryption. No IV is passed, since ECB uses
        // none.
        Key sm4Key = session.generateKey(new Mechanism(Mechanism.SM4));
        byte[] sm4Cipher = session.encrypt(new Mechanism(Mechanism.SM4_ECB), sm4Key, message);
        System.out.println("SM4 ciphertext: " + Hex.toHexString(sm4Cipher) + ", decrypted: " + new String(
                session.decrypt(new Mechanism(Mechanism.SM4_ECB), sm4Key, sm4Cipher), StandardCharsets.UTF_8));
    }
}
