/*
 * Stand-in for the SADK's cfca.sadk.system.CompatibleAlgorithm: whether SM2 signatures are also
 * verified over SM3(M) without Z, switched on by the system property
 * cfca.sadk.compatibleSM2WithoutZ=true.
 */
package cfca.sadk.system;

public final class CompatibleAlgorithm {

    private CompatibleAlgorithm() {
    }

    public static boolean isCompatibleSM2WithoutZ() {
        return Boolean.getBoolean("cfca.sadk.compatibleSM2WithoutZ");
    }
}
