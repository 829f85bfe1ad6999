/*
 * Routes each Session call to an SM2, RSA or ECC card engine, or to a software library, choosing
 * by the mechanism passed in. One shared instance is built lazily from a device configuration. An
 * engine that is switched off is replaced by its dummy's shared INSTANCE, and symmetric key work
 * goes to the software library. The signing, verification, encryption and key operations share one
 * pattern. Each one records a start time and normalises its inputs (hash lengths, signature
 * encodings, SM2 cipher layouts). It then calls the engine inside a catch-all that logs and
 * rethrows as PKIException, and logs the elapsed time against a configured threshold.
 */
package cfca.sadk.extend.session;

import cfca.sadk.algorithm.common.GenKeyAttribute;
import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PrivateKey;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.bridge.impl.CryptoBridgeImpl;
import cfca.sadk.extend.session.bridge.impl.ecc.ECCCard;
import cfca.sadk.extend.session.bridge.impl.ecc.ECCCardDummy;
import cfca.sadk.extend.session.bridge.impl.rsa.RSACard;
import cfca.sadk.extend.session.bridge.impl.rsa.RSACardDummy;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2Card;
import cfca.sadk.extend.session.bridge.impl.sm2.SM2CardDummy;
import cfca.sadk.extend.session.util.DataHelper;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.asn1.ASN1EncodableVector;
import cfca.sadk.org.bouncycastle.asn1.ASN1Integer;
import cfca.sadk.org.bouncycastle.asn1.DERSequence;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Cipher;
import cfca.sadk.org.bouncycastle.asn1.sm2.ASN1SM2Signature;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.ec.ECCSuportedCurves;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTKey;
import cfca.sadk.org.bouncycastle.util.Arrays;
import cfca.sadk.org.bouncycastle.util.BigIntegers;
import cfca.sadk.system.CompatibleAlgorithm;
import cfca.sadk.system.CompatibleConfig;
import cfca.sadk.system.FileHelper;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNIInit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * 硬件设备访问类
 */
public class ExtendLib implements Session {

	/**
	 * SM2最大明文数据长度
	 */
	private static final int SM2_MAX_PLAIN_LENGTH = 4096;

	/**
	 * SM2最大密文数据长度
	 */
	private static final int SM2_MAX_CIPHER_LENGTH = 8320;

	/**
	 * SM2最小密文数据长度
	 */
	private static final int SM2_MIN_CIPHER_LENGTH = 96;

	/**
	 * SM2用户R-S格式
	 */
	private static final int SM2_SIGN_RAW_LENGTH = 64;

	/**
	 * SM3综合后的哈希值长度
	 */
	private static final int SM3_HASH_LENGTH = 32;

	/**
	 * SM2卡
	 */
	private final IExtendSM2 sm2Card;

	/**
	 * RSA卡
	 */
	private final IExtendRSA rsaCard;

	/**
	 * ECC卡
	 */
	private final IExtendECC eccCard;

	/**
	 * Software engine obtained from BCSoftLib whatever the card settings are. It handles symmetric
	 * key generation and restoration, any encryption mechanism outside SM2, RSA and ECC, and
	 * supplies the JCA provider and its name.
	 */
	private final Session softLib;

	/**
	 * Elapsed-time limit taken from the device configuration and compared with differences of
	 * System.currentTimeMillis, so it is in milliseconds. The comparison is a strict greater-than,
	 * so an operation taking exactly the threshold is logged as normal.
	 */
	private final long warningTimeThreshold;

	/**
	 * 单例实体对象
	 */
	private static volatile ExtendLib SINGLETON = null;

	/**
	 * 获取一个以Xml文件作为配置的密码设备访问代理
	 * 
	 * @param cryptoInfoFilePath
	 *            Xml配置文件路径
	 * @return 返回一个密码设备访问接口
	 * @throws PKIException
	 *             错误异常
	 */
	public static Session getSingleton(String cryptoInfoFilePath) throws PKIException {
		// Native OpenSSL initialisation and configuration parsing run on every call, even when an
		// instance already exists. Only the first successful configuration decides the shared
		// instance; later file paths are parsed but have no further effect.
		try {
			// 初始化OPENSSL组件
			JNIInit.initOpenSSL();

			return getSingleton(CryptoInfoFactory.buildWithConfigFile(cryptoInfoFilePath));
		} catch (CryptoException e) {
			LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath, e);

			throw new PKIException("ExtendLib build session instance failure", e);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("ExtendLib build session instance failure: {}", cryptoInfoFilePath, e);

			throw new PKIException("ExtendLib build session instance failure", e);
		}
	}

	/**
	 * 用密码设备参数来构造一个对象
	 * 
	 * @param cryptoInfo
	 *            密码设备参数
	 * @return 返回成功的密码设备代理
	 * @throws PKIException
	 *             构建失败
	 */
	private static Session getSingleton(CryptoInfo cryptoInfo) throws PKIException {
		// Double-checked locking. The volatile field lets this unsynchronised read see a fully
		// built instance, and the second check inside the lock stops two racing threads from both
		// constructing one.
		if (SINGLETON == null) {
			synchronized (ExtendLib.class) {
				if (SINGLETON == null) {
					// 加载调试器
					SADKDebugger.setDebugger();
					// If construction throws, SINGLETON stays null, so a later call retries with
					// whatever configuration it is given.
					ExtendLib manager = new ExtendLib(cryptoInfo);
					// 加载成功
					LoggerManager.systemLogger.info("ExtendLib build session instance {}", manager);

					// Assigned only after construction and logging have finished, so no thread can
					// observe a partly built instance through the field.
					SINGLETON = manager;
				}
			}
		}

		return SINGLETON;
	}

	/**
	 * 私有构造
	 * 
	 * @param cryptoInfo
	 *            密码设备信息
	 * @throws PKIException
	 *             构建失败
	 */
	private ExtendLib(CryptoInfo cryptoInfo) throws PKIException {
		LoggerManager.systemLogger.info("ExtendLib beginning: {}", cryptoInfo);

		// A null configuration falls back to the factory default instead of failing.
		CryptoInfo cardInfo = cryptoInfo == null ? CryptoInfoFactory.buildDefaultCryptoInfo() : cryptoInfo;

		// The device bridge is created only when card access is enabled; otherwise null is handed
		// to any card engine that is still enabled. Each engine flag is checked separately, so
		// SM2, RSA and ECC can be mixed between card and dummy.
		try {
			// 创建底层密码器
			ICryptoBridge cryptoAPI = cardInfo.isEnableCard() ? new CryptoBridgeImpl(cardInfo) : null;

			// 构造SM2密码算法
			this.sm2Card = cardInfo.isEnableSM2Card() ? new SM2Card(cryptoAPI) : SM2CardDummy.Dummy.INSTANCE;

			// 构造RSA密码算法
			this.rsaCard = cardInfo.isEnableRSACard() ? new RSACard(cryptoAPI) : RSACardDummy.Dummy.INSTANCE;
			
			// 构造ECC密码算法
			this.eccCard = cardInfo.isEnableECCCard() ? new ECCCard(cryptoAPI) : ECCCardDummy.Dummy.INSTANCE;

			this.warningTimeThreshold = cardInfo.getWarningLongTimeThreshold();

			// 构造非国密算法
			this.softLib = BCSoftLib.INSTANCE();
		} catch (CryptoException e) {
			// Only CryptoException is translated here. Other exceptions from the engine
			// constructors propagate through the private getSingleton to the public one, which
			// wraps them there.
			LoggerManager.exceptionLogger.error("ExtendLib build failure: {}", cardInfo, e);

			throw new PKIException("ExtendLib build failure", e);
		}
	}

	/**
	 * 生成对称密钥
	 * 
	 * @param mechanism
	 *            密钥算法
	 * @return 返回生成的密钥对象
	 * @throws PKIException
	 *             错误异常
	 */
	public final Key generateKey(Mechanism mechanism) throws PKIException {
		// Symmetric keys never reach the card: both generation and restoration from raw key bytes
		// delegate to the software engine.
		return softLib.generateKey(mechanism);
	}

	/**
	 * 将对称密钥值还原为密钥对象
	 * 
	 * @param mechanism
	 *            密钥算法
	 * @param keyData
	 *            密钥数据
	 * @return 返回还原的密钥对象
	 * @throws PKIException
	 *             错误异常
	 */
	public final Key generateKey(Mechanism mechanism, byte[] keyData) throws PKIException {
		return softLib.generateKey(mechanism, keyData);
	}

	/**
	 * 生成非对称密钥对
	 * 
	 * @param mechanism
	 *            密钥算法 , 支持SM2、RSA、ECC
	 * @param keyLength
	 *            密钥的长度
	 * @return 返回密钥对
	 * @throws PKIException
	 *             错误信息
	 */
	public final KeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("generateKeyPair beginning: mechanism={},keyLength={}", mechanism, keyLength);

		KeyPair keypair = null;

		// 获取密钥参数并选择默认参数
		Object param = mechanism.getParam();

		// Defaults apply when the mechanism carries no GenKeyAttribute: an exportable key, index
		// -1 and usage 0. A parameter of any other type is treated the same as null.
		boolean isExport = true;
		int keyIndex = -1;
		int keyUsage = 0;

		if (param == null) {
			// 使用默认值
		} else if (param instanceof GenKeyAttribute) {
			GenKeyAttribute attr = (GenKeyAttribute) param;

			isExport = attr.isExport;
			keyIndex = attr.keyNum;
			keyUsage = attr.keyUsage;
		} else {
			// 使用默认值
		}

		try {
			// SM2公私钥对
			if (ExtendLibHelper.isSM2Type(mechanism)) {
				// The helper checks run in the order SM2, ECC, RSA. SM2 receives the export flag,
				// index and usage but no key length, because its generateKeyPair call takes none.
				keypair = sm2Card.generateKeyPair(isExport, keyIndex, keyUsage);
			} else if (ExtendLibHelper.isECCType(mechanism)) { // ECC公私钥对
				// A missing curve name selects NIST P-256, and a named curve must pass
				// ECCSuportedCurves before its id is looked up. The unsupported-curve PKIException
				// is caught below and rewrapped, so callers see it as the cause of a generic
				// generateKeyPair failure.
				String curveName = mechanism.getCurveName();

				ECCCurveId curveId = null;

				if (curveName == null) {
					curveId = ECCCurveId.NIST_P256;
				} else if (ECCSuportedCurves.isSupportedCurve(curveName)) {
					curveId = ECCCurveId.findECCCurveId(curveName);
				} else {
					throw new PKIException("generateKeyPair failure with exception: " + curveName + " is not support!");
				}

				// ECC generation takes the length, usage and curve id but not keyIndex, so an
				// index set in GenKeyAttribute has no effect for ECC keys.
				keypair = eccCard.generateKeyPair(isExport, keyLength, keyUsage, curveId.getCurveId());
			} else if (ExtendLibHelper.isRSAType(mechanism)) { // RSA公私钥对
				// Of the three engines, only RSA is given both the key length and the key index.
				keypair = rsaCard.generateKeyPair(isExport, keyLength, keyIndex, keyUsage);
			} else {
				throw new PKIException("generateKeyPair failure: invalid mechanism=" + mechanism);
			}
		} catch (Throwable e) {
			// Throwable is caught, so device and native errors are logged with the full attribute
			// set and surfaced as PKIException, along with checked exceptions.
			LoggerManager.exceptionLogger.error(
					"generateKeyPair mechanism={},isExport={},keyLength={},keyIndex={},keyUsage={}", mechanism,
					isExport, keyLength, keyIndex, keyUsage, e);

			throw new PKIException("generateKeyPair failure", e);
		}

		// Slow calls go to the timeout logger as warnings and fast ones to the system logger as
		// info. For example, with a threshold of 3000, a call taking 3001 ms warns and one taking
		// 3000 ms logs info.
		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("generateKeyPair finished, costTime={}", costTime);
		else
			LoggerManager.systemLogger.info("generateKeyPair accomplished, costTime={}", costTime);

		return keypair;
	}

	/**
	 * 使用非对称私钥签名数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param priKey
	 *            签名私钥
	 * @param hashValue
	 *            待签名数据哈希
	 * @return 返回签名值
	 * @throws PKIException
	 *             错误异常
	 */
	public final byte[] signByHash(Mechanism mechanism, PrivateKey priKey, byte[] hashValue) throws PKIException {
		long strTime = System.currentTimeMillis();

		// Checking isInfoEnabled first avoids building the hash dump when info logging is off.
		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("signByHash beginning: mechanism={},hashValue={}", mechanism,
					DataHelper.dump4KPartData(hashValue));

		byte[] signData = null;
		try {
			// SM2签名
			if (ExtendLibHelper.isSM2SignType(mechanism)) {
				// SM2 needs exactly a 32-byte hash in and a 64-byte raw r||s signature out. Any
				// other length raises CryptoException, which the catch below rewraps as
				// PKIException.
				byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
				signData = confirmSM2SignValueLength(sm2Card.signByHash(priKey, sm3HashValue));
			} else if (ExtendLibHelper.isECCSignType(mechanism)) { // ECC签名
				// ECC hashes go to the card without a length check, and the card's signature is
				// returned exactly as produced.
				signData = eccCard.signByHash(priKey, hashValue);
			} else { // RSA签名
				// Any mechanism not recognised as SM2 or ECC signing is treated as RSA. The hash
				// first goes through rsaCard.buildDigestInfo for that mechanism, and the card
				// signs the result.
				byte[] digestInfoBytes = rsaCard.buildDigestInfo(mechanism, hashValue);
				signData =  rsaCard.signByHash(priKey, digestInfoBytes);
			}
		} catch (Throwable e) {
			// Unlike generateKeyPair, the caught throwable is not handed to the logger here. It
			// survives only as the cause of the thrown PKIException.
			LoggerManager.exceptionLogger.error("signByHash failure: mechanism={},hashValue={}", mechanism,
					DataHelper.dump4KPartData(hashValue));

			throw new PKIException("signByHash failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("signByHash finished,mechanism={},hashValue={}, costTime={}", mechanism,
					DataHelper.dump4KPartData(hashValue), costTime);
		else
			LoggerManager.systemLogger.info("signByHash accomplished, costTime={}", costTime);

		return signData;
	}

	/**
	 * 使用非对称公钥验证数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param pubKey
	 *            验签公钥
	 * @param hashValue
	 *            待签名数据哈希
	 * @param signData
	 *            签名值
	 * @return 验证通过, 返回<font color="green">true</font>; 验证失败, 返回<font
	 *         color="green">false</font>
	 * @throws PKIException
	 *             错误异常
	 */
	public final boolean verifyByHash(Mechanism mechanism, PublicKey pubKey, byte[] hashValue, byte[] signData) throws PKIException {
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("verifyByHash beginning: mechanism={},hashValue={}", mechanism,
					DataHelper.dump4KPartData(hashValue));

		boolean verifyResult;
		try {
			// SM2 accepts a signature as either 64 raw bytes or ASN.1. Both forms are normalised
			// to raw r||s before the card sees them.
			if (ExtendLibHelper.isSM2SignType(mechanism)) {	// SM2公钥验签
				byte[] sm3HashValue = confirmSM3HashValueLength(hashValue);
				byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
				verifyResult = sm2Card.verifyByHash(pubKey, sm3HashValue, sm2SignValue);
			} else if (ExtendLibHelper.isECCSignType(mechanism)) { // ECC公钥验签
				// ECC converts the other way: a 64-byte raw signature is re-encoded as DER, and
				// any other length is handed over unchanged.
				byte[] signValue = buildECCSignValueToASN1(signData);
				verifyResult = eccCard.verifyByHash(pubKey, hashValue, signValue);
			} else { // RSA公钥验签
				byte[] digestInfoBytes = rsaCard.buildDigestInfo(mechanism, hashValue);
				verifyResult =  rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
			}

		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verifyByHash failure: mechanism={},hashValue={},signData={}",
					mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData));

			throw new PKIException("verifyByHash failure", e);
		}

		// A signature that fails to verify is not an exception. It is logged as an error on the
		// timeout logger and false is returned; only processing failures throw.
		if (!verifyResult)
			LoggerManager.timeoutLogger.error(
					"verifyByHash failure,mechanism={},hashValue={},signData={},verifyResult={} ", mechanism,
					DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData), verifyResult);

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("verifyByHash finished,mechanism={},hashValue={},signData={}, costTime={}",
					mechanism, DataHelper.dump4KPartData(hashValue), DataHelper.dump4KPartData(signData),
					costTime);
		else
			LoggerManager.systemLogger.info("verifyByHash accomplished, costTime={},verifyResult={}",
					costTime, verifyResult);

		return verifyResult;
	}

	/**
	 * 使用非对称私钥签名数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param priKey
	 *            签名私钥
	 * @param sourceData
	 *            待签名数据
	 * @return 返回签名值
	 * @throws PKIException
	 *             错误异常
	 */
	public final byte[] sign(Mechanism mechanism, PrivateKey priKey, byte[] sourceData) throws PKIException {
		int sourceDataLength = DataHelper.dataLength(sourceData);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("signMessage beginning: mechanism={},sourceDataLength={}", mechanism,
					sourceDataLength);

		byte[] signData = null;
		try {
			// SM2签名
			if (ExtendLibHelper.isSM2SignType(mechanism)) {
				// A private key that is not a GMTKey is re-parsed from its encoding. The same
				// converted key object is then used both for the SM3 pre-hash and for signing.
				GMTKey cardKey = buildSM2PrivateKey(priKey);

				// Here the card computes the SM3 digest from the raw data together with the key,
				// whereas signByHash takes a caller-supplied hash. The digest must still come back
				// as exactly 32 bytes.
				byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceData));
				signData = confirmSM2SignValueLength(sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
			} else if (ExtendLibHelper.isRSASignType(mechanism)) { // RSA签名
				// The branch order differs from signByHash: RSA is tested explicitly, and any
				// other mechanism falls through to the ECC engine. rsaCard.hashDigestInfo works
				// from the raw data, whereas signByHash uses buildDigestInfo on a hash that was
				// already computed.
				byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceData);
				signData = rsaCard.signByHash(priKey, digestInfoBytes);
			} else { // ECC签名
				byte[] hashValue = eccCard.hash(mechanism, sourceData);
				signData = eccCard.signByHash(priKey, hashValue);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("signMessage failure: mechanism={},sourceDataLength={}", mechanism,
					sourceDataLength);

			throw new PKIException("sign failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("signMessage finished,mechanism={},sourceDataLength={}, costTime={}",
					mechanism, sourceDataLength, costTime);
		else
			LoggerManager.systemLogger.info("signMessage accomplished, costTime={}", costTime);

		return signData;
	}

	/**
	 * 使用非对称私钥签名数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param priKey
	 *            签名私钥
	 * @param sourceStream
	 *            待签名数据流
	 * @return 返回签名值
	 * @throws PKIException
	 *             错误异常
	 */
	public final byte[] sign(Mechanism mechanism, PrivateKey priKey, InputStream sourceStream) throws PKIException {
		int sourceStreamLength = DataHelper.dataLength(sourceStream);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("signStream beginning: mechanism={},sourceStreamLength={}", mechanism,
					sourceStreamLength);

		byte[] signData  = null;
		try {
			// SM2签名
			if (ExtendLibHelper.isSM2SignType(mechanism)) {
				// Same flow as the byte-array overload, but each engine computes its digest by
				// reading the stream. The stream is consumed once and never rewound in this
				// method.
				GMTKey cardKey = buildSM2PrivateKey(priKey);

				byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceStream));
				signData = confirmSM2SignValueLength(sm2Card.signByHash((PrivateKey) cardKey, sm3HashValue));
			} else if (ExtendLibHelper.isRSASignType(mechanism)) {// RSA签名
				byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceStream);
				signData = rsaCard.signByHash(priKey, digestInfoBytes);
			} else { // ECC签名
				byte[] hashValue = eccCard.hash(mechanism, sourceStream);
				signData = eccCard.signByHash(priKey, hashValue);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("signStream failure: mechanism={},sourceStreamLength={}", mechanism,
					sourceStreamLength);

			throw new PKIException("signStream failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("signStream finished,mechanism={},sourceStreamLength={}, costTime={}",
					mechanism, sourceStreamLength, costTime);
		else
			LoggerManager.systemLogger.info("signStream accomplished, costTime={}", costTime);

		return signData;
	}

	/**
	 * 使用非对称公钥验证数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param pubKey
	 *            验签公钥
	 * @param sourceData
	 *            待验签数据
	 * @param signData
	 *            签名值
	 * @return 验证通过, 返回<font color="green">true</font>; 验证失败, 返回<font
	 *         color="green">false</font>
	 * @throws PKIException
	 *             错误异常
	 */
	public final boolean verify(Mechanism mechanism, PublicKey pubKey, byte[] sourceData, byte[] signData)
			throws PKIException {
		int sourceDataLength = DataHelper.dataLength(sourceData);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("verifyMessage beginning: mechanism={},sourceDataLength={}", mechanism,
					sourceDataLength);

		boolean verifyResult;
		try {
			// SM2公钥验签
			if (ExtendLibHelper.isSM2SignType(mechanism)) {
				// The signature is normalised before hashing, so a signature that is neither 64
				// raw bytes nor ASN.1 fails before any card hash is requested.
				GMTKey cardKey = buildSM2PublicKey(pubKey);

				byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
				byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceData));

				verifyResult = sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);

				// 如果开启兼容模式，继续按不带Z值综合密钥计算结果来验证数字签名
				boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
				// The fallback runs only in compatibility mode and only after the first check
				// returned false. It recomputes SM3 with a null key and retries with the caller's
				// original pubKey rather than the converted cardKey.
				if (compatibleWithoutZ && !verifyResult) {
					byte[] sm3HashWithoutZ = confirmSM3HashValueLength(sm2Card.sm3(null, sourceData));
					verifyResult = sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
				}
			} else if (ExtendLibHelper.isECCSignType(mechanism)) { // ECC公钥验签
				byte[] hashValue = eccCard.hash(mechanism, sourceData);
				byte[] signValue = buildECCSignValueToASN1(signData);

				verifyResult = eccCard.verifyByHash(pubKey, hashValue, signValue);
			} else { // RSA公钥验签
				// Here the default branch is RSA, matching verifyByHash but not the sign
				// overloads, where unrecognised mechanisms reach the ECC engine.
				byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceData);
				verifyResult =  rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verifyMessage failure: mechanism={},sourceDataLength={},signData={}",
					mechanism, sourceDataLength, DataHelper.dump4KPartData(signData));

			throw new PKIException("verifyMessage failure", e);
		}

		if (!verifyResult)
			LoggerManager.timeoutLogger.error(
					"verifyMessage failure,mechanism={},sourceDataLength={},signData={},verifyResult={}", mechanism,
					sourceDataLength, DataHelper.dump4KPartData(signData), verifyResult);

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("verifyMessage finished,mechanism={},sourceDataLength={},signData={}, costTime={}",
					mechanism, sourceDataLength, DataHelper.dump4KPartData(signData), costTime);
		else
			LoggerManager.systemLogger.info("verifyMessage accomplished, costTime={}", costTime);

		return verifyResult;
	}

	/**
	 * 使用非对称公钥验证数据
	 * 
	 * @param mechanism
	 *            签名方案
	 * @param pubKey
	 *            验签公钥
	 * @param sourceStream
	 *            待签名数据流
	 * @param signData
	 *            签名值
	 * @return 验证通过, 返回<font color="green">true</font>; 验证失败, 返回<font
	 *         color="green">false</font>
	 * @throws PKIException
	 *             错误异常
	 */
	public final boolean verify(Mechanism mechanism, PublicKey pubKey, InputStream sourceStream, byte[] signData)
			throws PKIException {
		int sourceStreamLength = DataHelper.dataLength(sourceStream);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("verifyStream beginning: mechanism={},sourceStreamLength={}", mechanism,
					sourceStreamLength);

		boolean verifyResult;
		try {
			// SM2公钥验签
			if (ExtendLibHelper.isSM2SignType(mechanism)) {
				GMTKey cardKey = buildSM2PublicKey(pubKey);

				byte[] sm2SignValue = confirmSM2SignWithRawRS(signData);
				// 兼容模式下可能要对数据流再算一次摘要，先读入内存
				boolean compatibleWithoutZ = CompatibleAlgorithm.isCompatibleSM2WithoutZ();
				// Buffering the whole stream into a ByteArrayInputStream is what makes the later
				// reset() work, because that class rewinds to position 0 when no mark was set.
				// Memory use therefore grows with the data size only when compatibility mode is
				// on; otherwise the stream is hashed directly.
				if (compatibleWithoutZ)
					sourceStream = new ByteArrayInputStream(FileHelper.read(sourceStream));
				byte[] sm3HashValue = confirmSM3HashValueLength(sm2Card.sm3(cardKey, sourceStream));

				verifyResult = sm2Card.verifyByHash((PublicKey) cardKey, sm3HashValue, sm2SignValue);

				// 如果开启兼容模式，继续按不带Z值综合密钥计算结果来验证数字签名
				if (compatibleWithoutZ && !verifyResult) {
					// Rewinds the in-memory copy so the second SM3 pass sees the same bytes from
					// the start. This is reachable only when compatibility mode buffered the
					// stream above.
					sourceStream.reset();
					byte[] sm3HashWithoutZ = confirmSM3HashValueLength(sm2Card.sm3(null, sourceStream));
					verifyResult = sm2Card.verifyByHash(pubKey, sm3HashWithoutZ, sm2SignValue);
				}
			} else if (ExtendLibHelper.isECCSignType(mechanism)) { // ECC公钥验签
				// For ECC and RSA, the engine's hash reads the stream once and it is never
				// rewound.
				byte[] hashValue = eccCard.hash(mechanism, sourceStream);
				byte[] signValue = buildECCSignValueToASN1(signData);

				verifyResult = eccCard.verifyByHash(pubKey, hashValue, signValue);
			} else {
				byte[] digestInfoBytes = rsaCard.hashDigestInfo(mechanism, sourceStream);
				verifyResult = rsaCard.verifyByHash(pubKey, digestInfoBytes, signData);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("verifyStream failure: mechanism={},sourceStreamLength={},signData={}",
					mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData));

			throw new PKIException("verifyStream failure", e);
		}

		if (!verifyResult)
			LoggerManager.timeoutLogger.error(
					"verifyStream failure,mechanism={},sourceStreamLength={},signData={},verifyResult={}", mechanism,
					sourceStreamLength, DataHelper.dump4KPartData(signData), verifyResult);

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("verifyStream finished,mechanism={},sourceStreamLength={},signData={}, costTime={}",
					mechanism, sourceStreamLength, DataHelper.dump4KPartData(signData), costTime);
		else
			LoggerManager.systemLogger.info("verifyStream accomplished, costTime={}", costTime);

		return verifyResult;
	}

	/**
	 * 构建SM2私钥对象
	 * 
	 * @param priKey
	 *            私钥对象
	 * @return 返回SM2私钥对象
	 * @throws CryptoException
	 *             构建失败异常
	 */
	private GMTKey buildSM2PrivateKey(PrivateKey priKey) throws CryptoException {
		// Null is rejected before any type test, with CryptoException rather than PKIException.
		if (priKey == null)
			throw new CryptoException("buildSM2PrivateKey failed: priKey is null");

		GMTKey cardKey = null;

		// A key that already implements GMTKey is used as it is. Any other key must have an
		// encoding that SM2PrivateKey can parse, and a parse failure of any kind becomes
		// CryptoException.
		if (priKey instanceof GMTKey)
			cardKey = (GMTKey) priKey;
		else {
			try {
				cardKey = new SM2PrivateKey(priKey.getEncoded());
			} catch (Exception e) {
				throw new CryptoException("buildSM2PrivateKey failed: encoding is invalid SM2PrivateKey", e);
			}
		}

		return cardKey;
	}

	/**
	 * 构建SM2公钥对象
	 * 
	 * @param pubKey
	 *            公钥对象
	 * @return 返回SM2公钥对象
	 * @throws CryptoException
	 *             构建失败异常
	 */
	private GMTKey buildSM2PublicKey(PublicKey pubKey) throws CryptoException {
		// Mirrors buildSM2PrivateKey for public keys: null is rejected, GMTKey instances pass
		// through, and others are rebuilt from getEncoded through SM2PublicKey.
		if (pubKey == null)
			throw new CryptoException("buildSM2PublicKey failed with pubKey is null");

		GMTKey cardKey = null;

		if (pubKey instanceof GMTKey)
			cardKey = (GMTKey) pubKey;
		else {
			try {
				cardKey = new SM2PublicKey(pubKey.getEncoded());
			} catch (Exception e) {
				throw new CryptoException("buildSM2PublicKey failed: encoding is invalid SM2PublicKey", e);
			}
		}

		return cardKey;
	}

	/**
	 * 构建ECC ASN1签名
	 * 
	 * @param signData
	 *            签名值
	 * @return 返回签名值
	 * @throws CryptoException
	 *             转换失败
	 */
	private byte[] buildECCSignValueToASN1(byte[] signData) throws CryptoException {
		// Null is rejected. Only a signature of exactly 64 bytes is treated as raw r||s; any other
		// length, DER included, is returned untouched for the card to interpret.
		if (signData == null)
			throw new CryptoException("buildECCSignData failed with signData is null");

		byte[] asn1SignData = null;
		final int rsLength = 64;

		if (signData.length == rsLength) {
			try {
				final int rLength = 32;
				
				// Bytes 0 to 31 become r and bytes 32 to 63 become s. Each half is wrapped as an
				// ASN1Integer and passed through formatToPositive with 32 before being added to
				// the sequence.
				ASN1Integer rInt = new ASN1Integer(Arrays.copyOfRange(signData, 0, rLength));
				ASN1Integer sInt = new ASN1Integer(Arrays.copyOfRange(signData, rLength, rsLength));

				ASN1EncodableVector v = new ASN1EncodableVector();
				v.add(rInt.formatToPositive(rLength));
				v.add(sInt.formatToPositive(rLength));

				DERSequence asn1 = new DERSequence(v);
				// Produces the DER encoding of SEQUENCE { r, s }; an IOException here is rewrapped
				// as CryptoException.
				asn1SignData = asn1.getEncoded("DER");
			} catch (IOException e) {
				throw new CryptoException("buildECCSignData failed", e);
			}
		} else
			asn1SignData = signData;

		return asn1SignData;
	}

	/**
	 * 使用密钥对源文进行加密
	 * 
	 * @param mechanism
	 *            加密方案
	 * @param key
	 *            加密物理密钥
	 * @param sourceData
	 *            待加密数据
	 * @return 返回加密结果
	 * @throws PKIException
	 *             错误异常
	 */
	public final byte[] encrypt(Mechanism mechanism, Key key, byte[] sourceData) throws PKIException {
		int sourceDataLength = DataHelper.dataLength(sourceData);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("encryptMessage beginning: mechanism={},sourceDataLength={}", mechanism,
					sourceDataLength);

		byte[] encryptData  = null;
		try {
			// SM2加密
			if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
				// SM2 encryption needs any PublicKey, while RSA needs an RSAPublicKey
				// specifically. These type checks throw inside the try, so callers receive them as
				// the cause of a generic encryptMessage failure.
				if (!(key instanceof PublicKey))
					throw new PKIException("encryptMessage failure: required PublicKey");

				// The card output is checked to be exactly 96 bytes longer than the plaintext,
				// then converted to the output format set in CompatibleConfig.
				encryptData = confirmSM2EncryptDataLength(sm2Card.encrypt((PublicKey) key, sourceData), sourceData);
			} else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {	// RSA加密
				if (!(key instanceof RSAPublicKey))
					throw new PKIException("encryptMessage failure: required RSAPublicKey");

				encryptData =  rsaCard.encrypt((RSAPublicKey) key, sourceData);
			} else if (ExtendLibHelper.isECCEncryptType(mechanism)){ // ECC加密
				// ECC encryption is refused explicitly instead of falling through to the software
				// engine.
				throw new PKIException("encryptMessage failure: do not support ECC");
					
			} else { // 其他算法由软库加密
				// Every other mechanism is handled by the software engine with the same key
				// object.
				encryptData = softLib.encrypt(mechanism, key, sourceData);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("encryptMessage failure: mechanism={},sourceDataLength={}",
					mechanism, sourceDataLength);
			throw new PKIException("encryptMessage failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("encryptMessage finished,mechanism={},sourceDataLength={},costTime={}",
					mechanism, sourceDataLength, costTime);
		else
			LoggerManager.systemLogger.info("encryptMessage accomplished, costTime={}", costTime);

		return encryptData;
	}

	/**
	 * 使用密钥对密文进行解密
	 * 
	 * @param mechanism
	 *            解密方案
	 * @param key
	 *            解密物理密钥
	 * @param encryptData
	 *            待解密数据
	 * @return 返回解密后数据
	 * @throws PKIException
	 *             错误异常
	 */
	public final byte[] decrypt(Mechanism mechanism, Key key, byte[] encryptData) throws PKIException {
		int encryptDataLength = DataHelper.dataLength(encryptData);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("decryptMessage beginning: mechanism={},encryptDataLength={}", mechanism,
					encryptDataLength);

		byte[] decryptData = null;
		try {
			// SM2解密
			if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
				if (!(key instanceof PrivateKey))
					throw new PKIException("decryptMessage failure: required PrivateKey");

				// trySM2Decrypt accepts several SM2 cipher layouts and enforces the 96-byte
				// minimum, so no length check is needed here.
				decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);
			} else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {	// RSA解密
				if (!(key instanceof RSAPrivateKey))
					throw new PKIException("decryptMessage failure: required RSAPrivateKey");

				decryptData = rsaCard.decrypt((RSAPrivateKey) key, encryptData);
			} else if (ExtendLibHelper.isECCEncryptType(mechanism)){ // ECC解密
				throw new PKIException("decryptMessage failure: do not support ECC");
			} else { // 其他算法由软库解密
				decryptData = softLib.decrypt(mechanism, key, encryptData);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error(
					"decryptMessage failure: mechanism={},encryptDataLength={},encryptData={}", mechanism,
					encryptDataLength, DataHelper.dump4KPartData(encryptData));

			throw new PKIException("decryptMessage failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn(
					"decryptMessage finished,mechanism={},encryptDataLength={},encryptData={},costTime={}", mechanism,
					encryptDataLength, DataHelper.dump4KPartData(encryptData), costTime);
		else
			LoggerManager.systemLogger.info("decryptMessage accomplished, costTime={}", costTime);

		return decryptData;
	}

	/**
	 * 使用密钥对源文进行加密
	 * 
	 * @param mechanism
	 *            加密方案
	 * @param key
	 *            加密物理密钥
	 * @param sourceStream
	 *            待加密数据流
	 * @param out
	 *            将加密结果写入的输出流
	 * @throws PKIException
	 *             错误异常
	 */
	public final void encrypt(Mechanism mechanism, Key key, InputStream sourceStream, OutputStream out)
			throws PKIException {
		int sourceStreamLength = DataHelper.dataLength(sourceStream);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("encryptStream beginning: mechanism={},sourceStreamLength={}", mechanism,
					sourceStreamLength);

		try {
			// SM2加密
			if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
				if (!(key instanceof PublicKey))
					throw new PKIException("encryptStream failure: required PublicKey");

				// The SM2 path reads at most 4096 plaintext bytes into memory and encrypts them in
				// one card call. The result is written to out only after encryption succeeds, so a
				// failure leaves out untouched. Neither stream is closed or flushed here.
				byte[] sourceData = readSM2PlainData(sourceStream);

				byte[] encryptData = confirmSM2EncryptDataLength(sm2Card.encrypt((PublicKey) key, sourceData),
						sourceData);

				try {
					out.write(encryptData, 0, encryptData.length);
				} catch (Exception e) {
					throw new PKIException("encryptStream stream failure: file write error", e);
				}
			} else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {	// RSA加密
				if (!(key instanceof RSAPublicKey))
					throw new PKIException("encryptStream failure: required RSAPublicKey");

				// RSA reads the whole stream with FileHelper.read, so any size limit is whatever
				// rsaCard.encrypt enforces.
				byte[] sourceData = FileHelper.read(sourceStream);
				
				byte[] encryptData = rsaCard.encrypt((RSAPublicKey) key, sourceData);
				// A write error on this path gets no dedicated message and surfaces only as the
				// generic encryptStream failure.
				out.write(encryptData, 0, encryptData.length);
				
			} else if (ExtendLibHelper.isECCEncryptType(mechanism)){ // ECC加密
				throw new PKIException("encryptStream failure: do not support ECC");
				
			} else { // 其他算法由软库加密
				// The software engine reads sourceStream and writes to out itself.
				softLib.encrypt(mechanism, key, sourceStream, out);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("encryptStream failure: mechanism={},sourceStreamLength={}", mechanism,
					sourceStreamLength);

			throw new PKIException("encryptStream failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("encryptStream finished,mechanism={},sourceStreamLength={},costTime={}",
					mechanism, sourceStreamLength, costTime);
		else
			LoggerManager.systemLogger.info("encryptStream accomplished, costTime={}", costTime);
	}

	/**
	 * 使用密钥对密文进行解密
	 * 
	 * @param mechanism
	 *            解密方案
	 * @param key
	 *            解密物理密钥
	 * @param encryptStream
	 *            待解密数据流
	 * @param out
	 *            将解密结果写入的输出流
	 * @throws PKIException
	 *             错误异常
	 */
	public final void decrypt(Mechanism mechanism, Key key, InputStream encryptStream, OutputStream out)
			throws PKIException {
		int encryptStreamLength = DataHelper.dataLength(encryptStream);
		long strTime = System.currentTimeMillis();

		if (LoggerManager.systemLogger.isInfoEnabled())
			LoggerManager.systemLogger.info("decryptStream beginning: mechanism={},encryptStreamLength={}", mechanism,
					encryptStreamLength);

		try {
			// SM2解密
			if (ExtendLibHelper.isSM2EncryptType(mechanism)) {
				if (!(key instanceof PrivateKey))
					throw new PKIException("decryptStream failure: required PrivateKey");

				// Ciphertext is capped at 8320 bytes. An empty or short input is then refused by
				// the 96-byte minimum in trySM2Decrypt.
				byte[] encryptData = readSM2CipherData(encryptStream);
				byte[] decryptData = trySM2Decrypt(mechanism, (PrivateKey) key, encryptData);

				try {
					out.write(decryptData, 0, decryptData.length);
				} catch (Exception e) {
					throw new PKIException("decryptStream stream failure: file write error", e);
				}
			} else if (ExtendLibHelper.isRSAEncryptType(mechanism)) {	// RSA解密
				if (!(key instanceof RSAPrivateKey))
					throw new PKIException("decryptStream failure: required RSAPrivateKey");

				byte[] encryptData = FileHelper.read(encryptStream);
				byte[] decryptData = rsaCard.decrypt((RSAPrivateKey) key, encryptData);
				
				out.write(decryptData, 0, decryptData.length);
			} else if (ExtendLibHelper.isECCEncryptType(mechanism)){ // ECC解密
				throw new PKIException("decryptStream failure: do not support ECC");
				
			} else { // 其他算法由软库解密
				softLib.decrypt(mechanism, key, encryptStream, out);
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("decryptStream failure: mechanism={},encryptStreamLength={}",
					mechanism, encryptStreamLength);

			throw new PKIException("decryptStream failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("decryptStream finished,mechanism={},encryptStreamLength={},costTime={}",
					mechanism, encryptStreamLength, costTime);
		else
			LoggerManager.systemLogger.info("decryptStream accomplished, costTime={}", costTime);
	}

	/**
	 * 导出加密密钥
	 * 
	 * @return 返回加密密钥
	 * @throws PKIException
	 *             错误异常
	 */
	public final PublicKey exportEncPublicKey() throws PKIException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("exportEncPublicKey beginning");

		PublicKey pubKey = null;
		try {
			// The key always comes from the SM2 engine, which is the dummy instance when SM2 is
			// disabled.
			pubKey = sm2Card.exportSM2ProtectKey();
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("exportEncPublicKey failure", e);

			throw new PKIException("exportEncPublicKey failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("exportEncPublicKey finished,costTime={}", costTime);
		else
			LoggerManager.systemLogger.info("exportEncPublicKey accomplished, costTime={}", costTime);

		return pubKey;
	}

	/**
	 * 导入SM2密钥对
	 * 
	 * @param encryptKeyData
	 *            加密密钥对
	 * @param keyIndex
	 *            密钥索引
	 * @throws PKIException
	 *             错误异常
	 * @return 是否导入加密密钥对成功
	 */
	public final boolean importSM2KeyPair(byte[] encryptKeyData, int keyIndex) throws PKIException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("importSM2KeyPair beginning");

		boolean result = false;
		try {
			// The key data must be exactly 192 bytes; null or any other length fails before the
			// card is touched. keyIndex is passed on without a range check.
			if (encryptKeyData == null || encryptKeyData.length != 192)
				throw new PKIException("importSM2KeyPair failure encryptKeyData is not 192 bytes!");

			result = sm2Card.importSM2EncryptKeyPair(keyIndex, encryptKeyData);
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("importSM2KeyPair failure", e);

			throw new PKIException("importSM2KeyPair failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("importSM2KeyPair finished,costTime={}", costTime);
		else
			LoggerManager.systemLogger.info("importSM2KeyPair accomplished, costTime={}", costTime);

		return result;
	}

	/**
	 * Runs the SM2 idle test and then the RSA one; the ECC engine is not tested. A test returning
	 * false is logged and counted, but a test that throws aborts at once, so an SM2 exception
	 * means RSA is never tested. Returns true only when both tests pass.
	 */
	public boolean checkIdleTest() throws PKIException {
		long strTime = System.currentTimeMillis();

		LoggerManager.systemLogger.info("checkIdleTest beginning");

		int errorCount = 0;

		try {
			if (sm2Card != null && !sm2Card.idleTest()) {
				LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure");

				errorCount++;
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("checkIdleTest[sm2Card] failure", e);

			throw new PKIException("checkIdleTest[sm2Card] failure", e);
		}

		try {
			if (rsaCard != null && !rsaCard.idleTest()) {
				LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure");

				errorCount++;
			}
		} catch (Throwable e) {
			LoggerManager.exceptionLogger.error("checkIdleTest[rsaCard] failure", e);

			throw new PKIException("checkIdleTest[rsaCard] failure", e);
		}

		long costTime = System.currentTimeMillis() - strTime;
		if (costTime > warningTimeThreshold)
			LoggerManager.timeoutLogger.warn("checkIdleTest finished,costTime={}", costTime);
		else
			LoggerManager.systemLogger.info("checkIdleTest accomplished, costTime={}", costTime);

		return errorCount == 0;
	}

	/**
	 * 返回加载的安全提供库
	 * 
	 * @return 返回加载的安全提供库
	 */
	public final Provider getProvider() {
		// The provider and its name come from the software engine, not from the card.
		return softLib.getProvider();
	}

	/**
	 * 返回加载的安全提供库名称
	 * 
	 * @return 返回加载的安全提供库名称
	 */
	public final String getProviderName() {
		return softLib.getProviderName();
	}

	/**
	 * 依次尝试ASN1(C1C3C2)、RAW(C1C3C2)、RAW(C1C2C3)格式进行SM2解密
	 * 
	 * @param mechanism
	 *            SM2解密算法机制
	 * @param privateKey
	 *            解密私钥
	 * @param encryptData
	 *            带解密密文数据
	 * @return 返回解密后的数据
	 * @throws PKIException
	 *             密码算法异常
	 * @throws CryptoException
	 *             不支持的算法
	 */
	final byte[] trySM2Decrypt(Mechanism mechanism, PrivateKey privateKey, byte[] encryptData) throws PKIException, CryptoException {
		// Null and inputs under 96 bytes are rejected before any format detection.
		if (encryptData==null || encryptData.length < SM2_MIN_CIPHER_LENGTH)
			throw new PKIException("SM2Decrypt Failure with encryptData shortage");

		int cardRAWC1C3C2Format = 4;
		byte[] decryptBytes = null;

		// ASN1(C1C3C2)
		if (ASN1SM2Cipher.isASN1EncryptType(encryptData)) {
			LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Running");
			// Input recognised as ASN.1 is parsed with format code 1. It is re-emitted in the
			// layout held in cardRAWC1C3C2Format (4) before being sent to the card.
			byte[] cardEncryptData = new ASN1SM2Cipher(encryptData, 1)
					.getEncryptedBytes(cardRAWC1C3C2Format);
			decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
			LoggerManager.systemLogger.info("SM2Decrypt::::::::ASN1(C1C3C2): Finished");
		} else {
			// Input that is not ASN.1 is first sent to the card exactly as received.
			try {
				// RAW(c1c3c2)
				LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Running");
				decryptBytes = SM2CardDecrypt(privateKey, encryptData);
				LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C3C2): Finished");
			} catch (Exception e) {
				// RAW(c1c2c3)
				LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Running");
				// If the direct attempt throws any Exception, the same bytes are reparsed with
				// format code 16, re-emitted in the card layout and sent once more. An exception
				// from this second attempt propagates to the caller.
				byte[] cardEncryptData = new ASN1SM2Cipher(encryptData, 16)
						.getEncryptedBytes(cardRAWC1C3C2Format);
				decryptBytes = SM2CardDecrypt(privateKey, cardEncryptData);
				LoggerManager.systemLogger.info("SM2Decrypt:::::::: RAW(C1C2C3): Finished");
			}
		}

		return decryptBytes;
	}

	/**
	 * 使用SM2私钥解密
	 * 
	 * @param privateKey
	 *            节点的私钥参数
	 * @param sm2EncryptData
	 *            卡所需格式的SM2密文
	 * @return 返回解密后的数据
	 * @throws PKIException
	 *             密码算法异常
	 * @throws CryptoException
	 *             参数为null
	 */
	final byte[] SM2CardDecrypt(PrivateKey privateKey, byte[] sm2EncryptData) throws PKIException, CryptoException {
		// Repeats the 96-byte minimum, so bytes converted in trySM2Decrypt are checked again
		// before reaching the card.
		if (sm2EncryptData==null || sm2EncryptData.length < SM2_MIN_CIPHER_LENGTH)
			throw new PKIException("SM2Decrypt Failure with sm2EncryptData shortage");

		return sm2Card.decrypt(privateKey, sm2EncryptData);
	}

	/**
	 * 添加数字签名时, 确认SM3综合哈希值长度
	 * 
	 * @param sm3HashValue
	 *            SM3综合哈希值
	 * @return 返回SM3综合哈希值
	 * @throws CryptoException
	 *             校验错误
	 */
	private final byte[] confirmSM3HashValueLength(byte[] sm3HashValue) throws CryptoException {
		// Null or empty input and wrong-length input get separate messages. Only exactly 32 bytes
		// passes, so for example a 48-byte digest is refused.
		if (sm3HashValue == null || sm3HashValue.length == 0)
			throw new CryptoException("Missing SM3HashValue");

		if (sm3HashValue.length != SM3_HASH_LENGTH)
			throw new CryptoException("Require SM3HashValueLength=" + SM3_HASH_LENGTH);

		return sm3HashValue;
	}

	/**
	 * 验证数字签名时, 确认SM2用RAW(R,S)格式的数字签名
	 * 
	 * @param sm2SignValue
	 *            SM2数字签名
	 * @return 返回SM2用RAW(R,S)格式的数字签名
	 * @throws CryptoException
	 *             校验错误
	 */
	private final byte[] confirmSM2SignWithRawRS(byte[] sm2SignValue) throws CryptoException {
		if (sm2SignValue == null || sm2SignValue.length == 0)
			throw new CryptoException("SM2SignValue missing");

		// Input under 64 bytes is refused. Exactly 64 bytes is taken as raw r||s, and longer input
		// must parse as an ASN.1 SM2 signature or the final else throws.
		if (sm2SignValue.length < SM2_SIGN_RAW_LENGTH)
			throw new CryptoException("SM2SignValue less than " + SM2_SIGN_RAW_LENGTH);

		byte[] rawRSSignValue = null;

		if (sm2SignValue != null && sm2SignValue.length == SM2_SIGN_RAW_LENGTH)
			rawRSSignValue = sm2SignValue;
		else if (ASN1SM2Signature.isASN1SignType(sm2SignValue)) {
			ASN1SM2Signature signature = new ASN1SM2Signature(sm2SignValue);

			// R and S are each written as 32-byte unsigned big-endian values padded with leading
			// zeros. For example, a 70-byte DER signature whose r carries a leading 0x00 sign byte
			// yields a 64-byte array without that byte.
			rawRSSignValue = new byte[SM2_SIGN_RAW_LENGTH];
			int rsLength = SM2_SIGN_RAW_LENGTH / 2;

			System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, signature.getR().getPositiveValue()), 0,
					rawRSSignValue, 0, rsLength);

			System.arraycopy(BigIntegers.asUnsignedByteArray(rsLength, signature.getS().getPositiveValue()), 0,
					rawRSSignValue, rsLength, rsLength);
		} else
			throw new CryptoException("SM2Signature data is null or neither asn1 nor " + SM2_SIGN_RAW_LENGTH
					+ " bytes!");

		return rawRSSignValue;
	}

	/**
	 * 添加数字签名时, 确认SM2数字签名时长度
	 * 
	 * @param sm2SignValue
	 *            SM2数字签名
	 * @return 返回SM2数字签名
	 * @throws CryptoException
	 *             校验错误
	 */
	private final byte[] confirmSM2SignValueLength(byte[] sm2SignValue) throws CryptoException {
		if (sm2SignValue == null || sm2SignValue.length == 0)
			throw new CryptoException("SM2SignValue missing");

		// Signing output must be exactly 64 raw bytes; this check never converts the card's result
		// to ASN.1.
		if (sm2SignValue.length != SM2_SIGN_RAW_LENGTH)
			throw new CryptoException("SM2SignValue not equal with " + SM2_SIGN_RAW_LENGTH);

		return sm2SignValue;
	}

	/**
	 * SM2加密时, 确认SM2密文数据的长度并转换为配置的输出格式
	 * 
	 * @param encryptData
	 *            SM2密文数据
	 * @param sourceData
	 *            SM2明文数据
	 * @return 返回SM2密文数据
	 * @throws CryptoException
	 *             校验错误
	 */
	private final byte[] confirmSM2EncryptDataLength(byte[] encryptData, byte[] sourceData) throws CryptoException {
		// At both call sites this runs after the card call, so empty plaintext is sent to the card
		// first and rejected here afterwards.
		if (sourceData == null || sourceData.length == 0)
			throw new CryptoException("Missing sourceData");

		if (encryptData == null || encryptData.length == 0)
			throw new CryptoException("Missing encryptData");

		// The card output must be exactly 96 bytes longer than the plaintext; for a 100-byte
		// plaintext only a 196-byte ciphertext passes.
		if (encryptData.length - sourceData.length != SM2_MIN_CIPHER_LENGTH)
			throw new CryptoException("Require encryptDataLength-sourceDatalength=96" + "<<<<<<" + encryptData.length
					+ "," + sourceData.length + ">>>>>>");

		// The card result is parsed with format code 4 and re-emitted in
		// CompatibleConfig.SM2OutputFormatEncryptedBytes. The bytes returned to callers therefore
		// follow the configuration, not the card's own layout.
		return new ASN1SM2Cipher(encryptData, 4).getEncryptedBytes(CompatibleConfig.SM2OutputFormatEncryptedBytes);
	}

	/**
	 * 从文件输入流里读取SM2加密的明文数据
	 * 
	 * @param sourceStream
	 *            从文件输入流
	 * @return 返回数据
	 * @throws PKIException
	 *             文件流读取错误或数据超长
	 */
	private final byte[] readSM2PlainData(InputStream sourceStream) throws PKIException {
		if (sourceStream == null)
			throw new PKIException("SM2EncryptStream stream failure: sourceStream is null");

		byte[] buffer;
		int rLength;

		try {
			// The buffer holds 4224 bytes, more than the 4096-byte limit, so a longer stream
			// yields a count above 4096 and is refused. For example, a 4096-byte stream passes and
			// a 4097-byte one fails. An empty stream yields a zero-length array rather than an
			// error.
			buffer = new byte[4224];

			rLength = sourceStream.readNBytes(buffer, 0, buffer.length);
		} catch (Exception e) {
			throw new PKIException("SM2EncryptStream stream failure: stream read error", e);
		}

		if (rLength > SM2_MAX_PLAIN_LENGTH)
			throw new PKIException("SM2EncryptStream stream failure: stream more than " + SM2_MAX_PLAIN_LENGTH);

		// Copies only the bytes actually read, so an accepted stream produces an array whose
		// length equals the stream length.
		byte[] sourceData = new byte[rLength];
		System.arraycopy(buffer, 0, sourceData, 0, sourceData.length);

		return sourceData;
	}

	/**
	 * 从加密输入流里读取SM2加密的密文数据
	 * 
	 * @param encryptStream
	 *            从文件输入流
	 * @return 返回密文数据
	 * @throws PKIException
	 *             文件流读取错误或数据超长
	 */
	private final byte[] readSM2CipherData(InputStream encryptStream) throws PKIException {
		if (encryptStream == null)
			throw new PKIException("SM2DecryptStream stream failure: encryptStream is null");

		byte[] buffer;
		int rLength;

		try {
			// Same approach with an 8448-byte buffer and an 8320-byte limit: 8320 bytes pass and
			// 8321 fail. Bytes beyond the buffer stay unread in the stream.
			buffer = new byte[8448];

			rLength = encryptStream.readNBytes(buffer, 0, buffer.length);
		} catch (Exception e) {
			throw new PKIException("SM2DecryptStream stream failure: file read error", e);
		}

		if (rLength > SM2_MAX_CIPHER_LENGTH)
			throw new PKIException("SM2DecryptStream stream failure: message more than " + SM2_MAX_CIPHER_LENGTH);

		byte[] encryptData = new byte[rLength];
		System.arraycopy(buffer, 0, encryptData, 0, encryptData.length);

		return encryptData;
	}

	@Override
	public final String getDeviceName() {
		// Fixed identifiers reported through the Session interface, whatever the configuration.
		return "JCARD_LIB";
	}

	@Override
	public final int getDeviceType() {
		return 3;
	}

	@Override
	public final boolean useJniNativeOperation() throws PKIException {
		// Always reports native JNI use, regardless of which engines are enabled.
		return true;
	}
}
