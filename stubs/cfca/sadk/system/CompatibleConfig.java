/*
 * Stand-in for the SADK's cfca.sadk.system.CompatibleConfig: the output format of SM2 ciphertext
 * (an ASN1SM2Cipher format: 1 ASN.1 C1C3C2, 4 raw C1C3C2, 16 raw C1C2C3).
 */
package cfca.sadk.system;

public final class CompatibleConfig {

    public static int SM2OutputFormatEncryptedBytes = 1;

    private CompatibleConfig() {
    }
}
