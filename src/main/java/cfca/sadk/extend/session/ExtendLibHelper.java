/*
 * Classifies a Mechanism by its type string compared in upper case. Key and encryption checks need
 * an exact match, while the RSA and ECDSA signature checks test a suffix. A null mechanism or null
 * type counts as having no type, so it never carries the WITHRSA or WITHECDSA suffix.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.Mechanism;

/**
 * 按算法机制区分SM2、RSA、ECC的密钥、签名与加密算法
 */
final class ExtendLibHelper {

    private ExtendLibHelper() {
    }

    static boolean isSM2Type(Mechanism mechanism) {
        return is(mechanism, Mechanism.SM2);
    }

    static boolean isRSAType(Mechanism mechanism) {
        return is(mechanism, Mechanism.RSA);
    }

    static boolean isECCType(Mechanism mechanism) {
        return is(mechanism, Mechanism.ECC);
    }

    static boolean isSM2SignType(Mechanism mechanism) {
        return is(mechanism, Mechanism.SM3_SM2);
    }

    static boolean isRSASignType(Mechanism mechanism) {
        // Any digest prefix passes the suffix test; for example sha256WithRSA becomes
        // SHA256WITHRSA and matches.
        return type(mechanism).endsWith("WITHRSA");
    }

    static boolean isECCSignType(Mechanism mechanism) {
        return type(mechanism).endsWith("WITHECDSA");
    }

    static boolean isSM2EncryptType(Mechanism mechanism) {
        // Performs the same test as isSM2Type; isECCEncryptType likewise repeats the test in
        // isECCType.
        return is(mechanism, Mechanism.SM2);
    }

    static boolean isRSAEncryptType(Mechanism mechanism) {
        return is(mechanism, Mechanism.RSA_PKCS);
    }

    static boolean isECCEncryptType(Mechanism mechanism) {
        return is(mechanism, Mechanism.ECC);
    }

    private static boolean is(Mechanism mechanism, String mechanismType) {
        return type(mechanism).equals(mechanismType.toUpperCase());
    }

    private static String type(Mechanism mechanism) {
        return mechanism == null || mechanism.getMechanismType() == null ? ""
                : mechanism.getMechanismType().toUpperCase();
    }
}
