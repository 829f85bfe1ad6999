/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jce.provider.BouncyCastleProvider): a JCA provider offering the EC
 * services the SADK's ECC software path uses (KeyPairGenerator EC, Signature NONEwithECDSA, Cipher
 * ECIESwithAES-CBC), handed on to BouncyCastle. Its EC key pairs are of the stub BCECPublicKey and
 * BCECPrivateKey types.
 */
package cfca.sadk.org.bouncycastle.jce.provider;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public final class BouncyCastleProvider extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String PROVIDER_NAME = "CFCA-BC";

    private static final Provider BC = new org.bouncycastle.jce.provider.BouncyCastleProvider();

    private static final String BC_EC = "org.bouncycastle.jcajce.provider.asymmetric.ec.";

    public BouncyCastleProvider() {
        super(PROVIDER_NAME, "1.0", "SADK BouncyCastle stand-in (EC)");
        put("KeyPairGenerator.EC", EC.class.getName());
        put("Signature.NONEwithECDSA", BC_EC + "SignatureSpi$ecDSAnone");
        put("Cipher.ECIESwithAES-CBC", BC_EC + "IESCipher$ECIESwithAESCBC");
    }

    /**
     * EC key pair generator: BouncyCastle's, with the keys wrapped into the stub key types.
     */
    public static class EC extends KeyPairGeneratorSpi {

        private final KeyPairGenerator generator;

        public EC() throws NoSuchAlgorithmException {
            this.generator = KeyPairGenerator.getInstance("EC", BC);
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            generator.initialize(keysize, random);
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            generator.initialize(params, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair keyPair = generator.generateKeyPair();
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey publicKey =
                    (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey) keyPair.getPublic();
            org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey privateKey =
                    (org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey) keyPair.getPrivate();
            return new KeyPair(new BCECPublicKey(publicKey), new BCECPrivateKey(privateKey));
        }
    }
}
