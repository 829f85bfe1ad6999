/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey): an EC public key,
 * org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey copied from a BouncyCastle key.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

public class BCECPublicKey extends org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey {

    private static final long serialVersionUID = 1L;

    public BCECPublicKey(org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey key) {
        super("EC", key);
    }
}
