/*
 * Converts any EC key to this package's card key types. A key already of the target type is
 * returned as is. Otherwise a BouncyCastle EC KeyFactory translates it, the result is wrapped in
 * the package's BCEC key class, and it is tagged with a curve identifier. That identifier comes
 * from comparing the key's curve and generator with each ECCCurveId's named parameters, and keys
 * on any other curve are rejected.
 */
package cfca.sadk.extend.session.bridge.impl.ecc;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;
import cfca.sadk.extend.session.ECCCurveId;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

/**
 * ECC密钥转换工具类：任意EC密钥转为带曲线标识的ECCCard密钥
 */
public final class ECCCardKeyHelper {

    /**
     * The key factory is given this provider instance directly, so BouncyCastle need not be
     * registered as a security provider.
     */
    private static final Provider BC_PROVIDER = new BouncyCastleProvider();

    private ECCCardKeyHelper() {

    }

    /**
     * @param privateKey EC私钥(ECCCardExternalPrivateKey原样返回)
     * @return ECCCardExternalPrivateKey
     * @throws CryptoException CryptoParameterException-privateKey为空 CryptoException-非EC私钥或曲线不支持
     */
    public static PrivateKey buildPrivateKey(PrivateKey privateKey) throws CryptoException {
        if (privateKey == null) {
            throw new CryptoParameterException("ECCCard buildPrivateKey failure with null privateKey");
        }
        // Checked before the ECPrivateKey test, so an already tagged key comes back unchanged
        // instead of being translated and wrapped again.
        if (privateKey instanceof ECCCardExternalPrivateKey) {
            return privateKey;
        }
        if (!(privateKey instanceof ECPrivateKey)) {
            throw new CryptoException("ECCCard buildPrivateKey failure with not support key: " + privateKey.getClass());
        }
        // The translated key is cast to the library's own BCECPrivateKey, which exposes
        // getParameters for the curve match. The package's class of the same simple name then
        // wraps it.
        org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey bcKey =
                (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey) translateKey(privateKey);
        return new ECCCardExternalPrivateKey(new BCECPrivateKey(bcKey), findCurveId(bcKey.getParameters()));
    }

    /**
     * @param publicKey EC公钥(ECCCardPublicKey原样返回)
     * @return ECCCardPublicKey
     * @throws CryptoException CryptoParameterException-publicKey为空 CryptoException-非EC公钥或曲线不支持
     */
    public static PublicKey buildPublicKey(PublicKey publicKey) throws CryptoException {
        if (publicKey == null) {
            throw new CryptoParameterException("ECCCard buildPublicKey failure with null publicKey");
        }
        if (publicKey instanceof ECCCardPublicKey) {
            return publicKey;
        }
        if (!(publicKey instanceof ECPublicKey)) {
            throw new CryptoException("ECCCard buildPublicKey failure with not support key: " + publicKey.getClass());
        }
        org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey bcKey =
                (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) translateKey(publicKey);
        return new ECCCardPublicKey(new BCECPublicKey(bcKey), findCurveId(bcKey.getParameters()));
    }

    /**
     * @return BouncyCastle的EC密钥工厂
     */
    static KeyFactory ecKeyFactory() throws NoSuchAlgorithmException {
        // Each call requests a new KeyFactory bound to the shared provider instance.
        return KeyFactory.getInstance("EC", BC_PROVIDER);
    }

    private static Key translateKey(Key key) throws CryptoException {
        try {
            return ecKeyFactory().translateKey(key);
        } catch (GeneralSecurityException e) {
            throw new CryptoException("ECCCard translateKey failure with invalid key: " + key.getClass(), e);
        }
    }

    /**
     * Matches on curve and generator rather than names, so a key carrying explicit parameters
     * still matches its named curve. For example, a secp256r1 key from another provider matches
     * NIST_P256 and yields 0x00080100. A null spec or no match ends in CryptoException.
     */
    private static int findCurveId(ECParameterSpec keySpec) throws CryptoException {
        if (keySpec != null) {
            for (ECCCurveId eccCurveId : ECCCurveId.values()) {
                ECParameterSpec curveSpec = ECNamedCurveTable.getParameterSpec(eccCurveId.getCurveName());
                if (curveSpec != null && curveSpec.getCurve().equals(keySpec.getCurve())
                        && curveSpec.getG().equals(keySpec.getG())) {
                    return eccCurveId.getCurveId();
                }
            }
        }
        throw new CryptoException("ECCCard buildKey failure with not support curve");
    }
}
