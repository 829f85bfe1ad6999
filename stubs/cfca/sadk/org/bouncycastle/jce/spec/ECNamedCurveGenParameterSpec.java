/*
 * Stand-in for the SADK's copy of BouncyCastle
 * (cfca.sadk.org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec): the name of the curve to
 * generate an EC key pair on, org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec.
 */
package cfca.sadk.org.bouncycastle.jce.spec;

public class ECNamedCurveGenParameterSpec extends org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec {

    public ECNamedCurveGenParameterSpec(String name) {
        super(name);
    }
}
