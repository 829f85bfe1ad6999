/*
 * Runs a set of RSA and ECC key, sign, verify, encrypt and decrypt operations, each on a session
 * handle borrowed from a CryptoLinkManager and timed. Every operation method follows the same
 * sequence. It records the start time, polls a handle from the manager, calls the matching
 * ICryptoLink method with that handle, and hands the handle back in a finally block. It then logs
 * the elapsed time. The manager and the link it supplies are fixed at construction and shared by
 * all methods of an instance. Calls slower than the configured session timeout are logged as
 * warnings on the timeout logger, and the others go to the system logger at info level.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.bridge.ICryptoBridge;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.system.logging.LoggerManager;

/**
 * Holds no state beyond its three final fields. Result codes from the link are returned as ints
 * and are never turned into exceptions here, so checking them is the caller's job.
 */
public final class CryptoBridgeImpl implements ICryptoBridge
{
	/**
	 * Source of session handles. Each operation polls one before its link call and releases it
	 * afterwards, so handles are only held for the span of a single call.
	 */
	private final CryptoLinkManager cryptoManager;
	/**
	 * Link taken once from the manager in the constructor. Every operation sends its work through
	 * it together with the handle it borrowed.
	 */
	private final ICryptoLink cryptoLink;
	/**
	 * Compared against differences of System.currentTimeMillis, so here it acts as milliseconds. A
	 * call is flagged only when strictly longer: with 3000, a 3000 ms call logs at info and a 3001
	 * ms call logs a warning.
	 */
	private final long warningTimeThreshold;

	/**
	 * Rejects a null cryptoInfo with CryptoException before touching anything else. Otherwise it
	 * resolves the manager from cryptoInfo and then asks that manager for the link, so the manager
	 * must be obtained first. A CryptoException from either step leaves no object constructed.
	 */
	public CryptoBridgeImpl(CryptoInfo cryptoInfo) throws CryptoException
	{
		if(cryptoInfo == null)throw new CryptoException("CryptoEngine construct failed: cryptoInfo is NULL");
		cryptoManager = CryptoLinkManager.getSingleton(cryptoInfo);
		cryptoLink = cryptoManager.getCryptoAPI();
		// The session timeout is reused only as the slow-call threshold for logging. It does not
		// bound, interrupt or cancel any call made by this class.
		warningTimeThreshold = cryptoInfo.getSessionTimeout();
	}

	/**
	 * Delegates straight to the manager without borrowing a handle, timing or logging.
	 */
	public String getDeviceInfo() throws CryptoException 
	{
		return cryptoManager.getDeviceInfo();
	}

	/**
	 * Forwarded to the manager like getDeviceInfo, with no handle, timing or logging. Whatever
	 * boolean comes back is returned untouched.
	 */
	public boolean idleTest() throws CryptoException 
	{
		return cryptoManager.idleTest();
	}
	
	/**
	 * Fills the caller's buffer through the link and returns the link's result code. The numbered
	 * steps below are repeated by every later operation method in the same order.
	 */
	@Override
	public int exportProtectECCKey(byte[] publicKeyDataOutput) throws CryptoException
	{
		// The start time is taken before the handle is polled. The logged cost therefore includes
		// any wait for a free handle as well as the link call and the release.
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportProtectECCKey Running...");
		// Polled outside the try. If polling throws, there is no handle to give back, the finally
		// is never entered and nothing is logged as finished.
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		// The finally returns the handle whether the link call returns or throws; without it, a
		// failing call would keep the handle away from the manager. When the call throws, the
		// exception propagates and the timing log below is skipped.
		try
		{
			returnResult = cryptoLink.exportProtectECCKey(sessionHandle, publicKeyDataOutput);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		// Example: a start at 10000 ms and a finish at 10450 ms give a costTime of 450. With a
		// threshold of 300, that call goes to the timeout logger as a warning.
		long costTime = System.currentTimeMillis()-strTime;
		// Both branches log the same fields, with the handle and result formatted by
		// NumberHelper.hex. Only the logger and level show whether the call counted as slow.
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine exportProtectECCKey finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine exportProtectECCKey finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		// The raw link status is returned without interpretation.
		return returnResult;
	}
	/**
	 * Passes keyIndex and the encrypted key data to the link on a borrowed handle. Timing, release
	 * and logging follow exportProtectECCKey exactly.
	 */
	@Override
	public int importEncryptedECCKeyPairs(int keyIndex, byte[] encryptedKeyCipherData) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine importEncryptedECCKeyPairs Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.importEncryptedECCKeyPairs(sessionHandle, keyIndex, encryptedKeyCipherData);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine importEncryptedECCKeyPairs finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * keyBits and both output buffers go to the link unchanged. This class neither allocates nor
	 * checks buffer sizes, so any sizing rule is enforced by the link alone.
	 */
	@Override
	public int generateKeyPairRSA(int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.generateKeyPairRSA(sessionHandle, keyBits, publicKeyData, privateKeyData);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine generateKeyPairRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * keyIndex and algType are forwarded as given, with no range check here. An out-of-range value
	 * shows up only in the returned code.
	 */
	@Override
	public int exportPublicKeyRSA(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.exportPublicKeyRSA(sessionHandle, keyIndex, algType, publicKeyData);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Same flow as generateKeyPairRSA, with an extra algID passed to the link ahead of keyBits.
	 */
	@Override
	public int generateKeyPairECC(int algID, int keyBits, byte[] publicKeyData, byte[] privateKeyData) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.generateKeyPairECC(sessionHandle, algID, keyBits, publicKeyData, privateKeyData);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine generateKeyPairECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Mirrors exportPublicKeyRSA but calls the ECC variant of the link with the same argument
	 * order.
	 */
	@Override
	public int exportPublicKeyECC(int keyIndex, int algType, byte[] publicKeyData) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.exportPublicKeyECC(sessionHandle, keyIndex, algType, publicKeyData);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine exportPublicKeyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * The output length travels in the caller's int array, which the link may write into. This
	 * method reads neither that array nor dataOutput; it only hands them on.
	 */
	@Override
	public int externalPublicKeyOperationRSA(byte[] publicKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalPublicKeyOperationRSA(sessionHandle, publicKeyData, dataInput, dataOutput, dataOutputSize);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Uses a key selected by index rather than caller-supplied key bytes. Otherwise it matches
	 * externalPublicKeyOperationRSA step for step.
	 */
	@Override
	public int internalPublicKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalPublicKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalPublicKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Same argument shape as internalPublicKeyOperationRSA; only the link method called differs.
	 */
	@Override
	public int internalPrivateKeyOperationRSA(int keyIndex, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalPrivateKeyOperationRSA(sessionHandle, keyIndex, dataInput, dataOutput, dataOutputSize);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Caller-supplied private key bytes are passed to the link directly. The log lines carry only
	 * the handle, result and cost, so key material never reaches either logger from here.
	 */
	@Override
	public int externalPrivateKeyOperationRSA(byte[] privateKeyData, byte[] dataInput, byte[] dataOutput, int[] dataOutputSize) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalPrivateKeyOperationRSA(sessionHandle, privateKeyData, dataInput, dataOutput, dataOutputSize);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalPrivateKeyOperationRSA finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * dataLength is passed separately from dataInput and is not compared with the array length
	 * here. A mismatch is left to the link to detect or report.
	 */
	@Override
	public int internalSignECC(int keyIndex, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalSignECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalSignECC(sessionHandle, keyIndex, dataInput, dataLength, dataOutput);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalSignECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * algID and the caller's private key bytes lead the link call, ahead of the data and its
	 * length. The signature is written into dataOutput by the link.
	 */
	@Override
	public int externalSignECC(int algID, byte[] privateKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalSignECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalSignECC(sessionHandle, algID, privateKeyData, dataInput, dataLength, dataOutput);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalSignECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * The verification outcome is conveyed only through the returned code. Nothing here maps it to
	 * true or false or raises an exception on a failed check.
	 */
	@Override
	public int internalVerifyECC(int keyIndex, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalVerifyECC(sessionHandle, keyIndex, dataInput, dataLength, signature);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Same as internalVerifyECC, except the public key bytes and algID come from the caller
	 * instead of a stored key index.
	 */
	@Override
	public int externalVerifyECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] signature) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalVerifyECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, signature);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalVerifyECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * keyIndex comes before algID in this signature and in the link call, whereas the external
	 * variant leads with algID. Callers must keep that order when switching between the two.
	 */
	@Override
	public int internalEncryptECC(int keyIndex, int algID, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalEncryptECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalEncryptECC(sessionHandle, keyIndex, algID, dataInput, dataLength, dataOutput);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * Encrypts with caller-supplied public key bytes under algID. The ciphertext is written into
	 * dataOutput by the link, and its size is not reported back by this method.
	 */
	@Override
	public int externalEncryptECC(int algID, byte[] publicKeyData, byte[] dataInput, int dataLength, byte[] dataOutput) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalEncryptECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalEncryptECC(sessionHandle, algID, publicKeyData, dataInput, dataLength, dataOutput);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalEncryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * The plaintext length comes back through the dataLength array, while the return value stays
	 * the status code. Both must be read to use the result.
	 */
	@Override
	public int internalDecryptECC(int keyIndex, int algID, byte[] encData, byte[] data, int[] dataLength) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine internalDecryptECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.internalDecryptECC(sessionHandle, keyIndex, algID, encData, data, dataLength);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine internalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
	/**
	 * External counterpart of internalDecryptECC, taking private key bytes and algID in place of
	 * keyIndex. The output and length arrays are passed through untouched here.
	 */
	@Override
	public int externalDecryptECC(int algID, byte[] privateKeyData, byte[] encData, byte[] data, int[] dataLength) throws CryptoException
	{
		long strTime = System.currentTimeMillis();
		LoggerManager.systemLogger.info("CryptoEngine externalDecryptECC Running...");
		Long sessionHandle = cryptoManager.pollSessionHandle();
		int returnResult;
		try
		{
			returnResult = cryptoLink.externalDecryptECC(sessionHandle, algID, privateKeyData, encData, data, dataLength);
		}finally
		{
			cryptoManager.releaseSessionHandle(sessionHandle);
		}
		long costTime = System.currentTimeMillis()-strTime;
		// The last operation keeps the same slow-call rule, so a strictly-over-threshold decrypt
		// is logged as a warning on the timeout logger.
		if(costTime>warningTimeThreshold)LoggerManager.timeoutLogger.warn("CryptoEngine externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		else LoggerManager.systemLogger.info("CryptoEngine externalDecryptECC finished, sessionHandle={},returnResult={},costTime={}",  NumberHelper.hex(sessionHandle),NumberHelper.hex(returnResult),  costTime);
		return returnResult;
	}
}
