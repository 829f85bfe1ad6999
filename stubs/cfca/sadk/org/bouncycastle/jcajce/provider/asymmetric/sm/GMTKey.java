/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey): the SM2 (GM/T) keys.
 */
package cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm;

import java.security.Key;

public interface GMTKey extends Key {
}
