/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey): an EC private key,
 * org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey copied from a BouncyCastle key.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec;

public class BCECPrivateKey extends org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey {

    private static final long serialVersionUID = 1L;

    public BCECPrivateKey(org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey key) {
        super("EC", key);
    }
}
