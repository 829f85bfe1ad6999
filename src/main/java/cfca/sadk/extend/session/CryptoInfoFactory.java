/*
 * Builds CryptoInfo either from an XML file or entirely from defaults with every card flag off.
 * The file path reads one element per setting and falls back to a default for each absent element.
 * Both paths share the same default constants, so a file whose root has no setting elements yields
 * the same values as buildDefaultCryptoInfo.
 */
package cfca.sadk.extend.session;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 密码设备参数工厂，从Xml配置文件读取参数
 * <p>
 * 配置文件格式见 src/main/resources/cryptoInfo.xml：根元素下的子元素 enableSM2Card、enableRSACard、
 * enableECCCard、sdfLibPath、sessionNumber、sessionTimeout、warningTimeThreshold、
 * warningLongTimeThreshold、supportIdleTest，缺省的元素取默认值。
 */
public final class CryptoInfoFactory {

    private static final int DEFAULT_SESSION_NUMBER = 8;
    private static final long DEFAULT_SESSION_TIMEOUT = 5000L;
    private static final long DEFAULT_WARNING_TIME_THRESHOLD = 1000L;
    private static final long DEFAULT_WARNING_LONG_TIME_THRESHOLD = 3000L;

    private CryptoInfoFactory() {
    }

    /**
     * 读取Xml配置文件
     *
     * @param cryptoInfoFilePath Xml配置文件路径
     * @return 密码设备参数
     * @throws CryptoException 文件不存在或格式错误
     */
    public static CryptoInfo buildWithConfigFile(String cryptoInfoFilePath) throws CryptoException {
        File file = new File(cryptoInfoFilePath);
        try {
            // Any failure is caught below and rethrown as a single CryptoException naming the
            // absolute path. That covers a missing file, malformed XML, or a number that does not
            // parse, such as sessionNumber text of abc.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();

            // Flags go through Boolean.parseBoolean, so any text other than true in any letter
            // case (for example yes or 1) becomes false rather than an error.
            return new CryptoInfo(Boolean.parseBoolean(value(root, "enableSM2Card", "false")),
                    Boolean.parseBoolean(value(root, "enableRSACard", "false")),
                    Boolean.parseBoolean(value(root, "enableECCCard", "false")),
                    value(root, "sdfLibPath", null),
                    Integer.parseInt(value(root, "sessionNumber", String.valueOf(DEFAULT_SESSION_NUMBER))),
                    Long.parseLong(value(root, "sessionTimeout", String.valueOf(DEFAULT_SESSION_TIMEOUT))),
                    Long.parseLong(value(root, "warningTimeThreshold", String.valueOf(DEFAULT_WARNING_TIME_THRESHOLD))),
                    Long.parseLong(value(root, "warningLongTimeThreshold",
                            String.valueOf(DEFAULT_WARNING_LONG_TIME_THRESHOLD))),
                    Boolean.parseBoolean(value(root, "supportIdleTest", "false")));
        } catch (Exception e) {
            throw new CryptoException("buildWithConfigFile failure: invalid config file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * @return 不使用密码卡、全部由软件实现的默认参数
     */
    public static CryptoInfo buildDefaultCryptoInfo() {
        return new CryptoInfo(false, false, false, null, DEFAULT_SESSION_NUMBER, DEFAULT_SESSION_TIMEOUT,
                DEFAULT_WARNING_TIME_THRESHOLD, DEFAULT_WARNING_LONG_TIME_THRESHOLD, false);
    }

    /**
     * getElementsByTagName searches all descendants, not just direct children, and the first match
     * in document order wins. Its text is trimmed, so a value of " 16 " parses as 16.
     */
    private static String value(Element root, String name, String defaultValue) {
        NodeList nodes = root.getElementsByTagName(name);
        return nodes.getLength() == 0 ? defaultValue : nodes.item(0).getTextContent().trim();
    }
}
