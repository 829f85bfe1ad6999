/*
 * Immutable holder for the crypto device settings: which of SM2, RSA and ECC go to the card, the
 * native library path, the session count, a timeout, two warning thresholds and whether idle
 * testing is supported. Every value is fixed at construction and only read afterwards through
 * plain getters.
 */
package cfca.sadk.extend.session;

/**
 * 密码设备参数
 */
public final class CryptoInfo {

    private final boolean enableSM2Card;
    private final boolean enableRSACard;
    private final boolean enableECCCard;
    private final String sdfLibPath;
    private final int sessionNumber;
    private final long sessionTimeout;
    private final long warningTimeThreshold;
    private final long warningLongTimeThreshold;
    private final boolean supportIdleTest;

    /**
     * Package-private, so instances are created only by code in this package, such as
     * CryptoInfoFactory. No argument is checked here, so a null sdfLibPath or a zero or negative
     * sessionNumber is stored exactly as given.
     */
    CryptoInfo(boolean enableSM2Card, boolean enableRSACard, boolean enableECCCard, String sdfLibPath,
            int sessionNumber, long sessionTimeout, long warningTimeThreshold, long warningLongTimeThreshold,
            boolean supportIdleTest) {
        this.enableSM2Card = enableSM2Card;
        this.enableRSACard = enableRSACard;
        this.enableECCCard = enableECCCard;
        this.sdfLibPath = sdfLibPath;
        this.sessionNumber = sessionNumber;
        this.sessionTimeout = sessionTimeout;
        this.warningTimeThreshold = warningTimeThreshold;
        this.warningLongTimeThreshold = warningLongTimeThreshold;
        this.supportIdleTest = supportIdleTest;
    }

    /**
     * @return 是否有算法使用密码卡
     */
    public boolean isEnableCard() {
        // True when at least one of the three algorithm flags is set. For example, SM2 off, RSA on
        // and ECC off gives true; the result is false only when all three are off.
        return enableSM2Card || enableRSACard || enableECCCard;
    }

    public boolean isEnableSM2Card() {
        return enableSM2Card;
    }

    public boolean isEnableRSACard() {
        return enableRSACard;
    }

    public boolean isEnableECCCard() {
        return enableECCCard;
    }

    public String getSdfLibPath() {
        return sdfLibPath;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public long getWarningTimeThreshold() {
        return warningTimeThreshold;
    }

    public long getWarningLongTimeThreshold() {
        return warningLongTimeThreshold;
    }

    public boolean isSupportIdleTest() {
        return supportIdleTest;
    }

    @Override
    public String toString() {
        // A null sdfLibPath prints as the text null, so an absent path stays visible in logs.
        return "CryptoInfo[enableSM2Card=" + enableSM2Card + ",enableRSACard=" + enableRSACard + ",enableECCCard="
                + enableECCCard + ",sdfLibPath=" + sdfLibPath + ",sessionNumber=" + sessionNumber + ",sessionTimeout="
                + sessionTimeout + ",warningTimeThreshold=" + warningTimeThreshold + ",warningLongTimeThreshold="
                + warningLongTimeThreshold + ",supportIdleTest=" + supportIdleTest + "]";
    }
}
