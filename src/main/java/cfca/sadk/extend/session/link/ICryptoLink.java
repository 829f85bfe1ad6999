package cfca.sadk.extend.session.link;

/**
 * 密码卡访问接口
 */
public interface ICryptoLink extends ICryptoLinkCommon, ICryptoLinkPartRSA, ICryptoLinkPartSM2 {
}
