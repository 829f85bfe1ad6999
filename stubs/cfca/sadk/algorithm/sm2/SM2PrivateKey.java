/*
 * Stand-in for the SADK's cfca.sadk.algorithm.sm2.SM2PrivateKey: an SM2 private key read from its
 * PKCS#8 (PrivateKeyInfo) encoding with BouncyCastle; the public key is computed from D.
 */
package cfca.sadk.algorithm.sm2;

import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.sec.ECPrivateKey;

import java.io.IOException;

public class SM2PrivateKey extends GMTPrivateKey {

    private static final long serialVersionUID = 1L;

    public SM2PrivateKey(byte[] encoded) throws IOException {
        super(ECPrivateKey.getInstance(PrivateKeyInfo.getInstance(encoded).parsePrivateKey()).getKey(), null);
    }
}
