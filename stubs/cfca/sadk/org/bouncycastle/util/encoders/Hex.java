/*
 * Stand-in for the SADK's copy of BouncyCastle (cfca.sadk.org.bouncycastle.util.encoders.Hex):
 * org.bouncycastle.util.encoders.Hex under the SADK's name.
 */
package cfca.sadk.org.bouncycastle.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {
}
