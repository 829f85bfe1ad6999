/*
 * Wraps the native SDF interface for the device lifecycle: loading and unloading the library,
 * opening and closing a device and its sessions, and querying login status, device info and an
 * idle test. Each method follows one pattern. It records the start time, logs the call and checks
 * Java-side arguments. It then calls jnisdf inside a try that catches Throwable and rethrows
 * CryptoException, and finally logs the elapsed time as a warning or as info, judged against
 * warningTimeThreshold. Per the javadoc, the library is loaded first, then a device is opened,
 * then a session is opened on it before business calls. The open calls reject zero handles through
 * checkHandle, while the other calls return their native status codes rather than throwing.
 */
package cfca.sadk.extend.session.link.jni;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.link.ICryptoLinkCommon;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.util.Strings;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNISDF;

import java.io.File;

/**
 * 对接库加载、环境初始化接口类
 */
final class CryptoLinkCommonImp implements ICryptoLinkCommon {

    /**
     * Shared by every method and handed to other classes of this package through getJnisdf; being
     * final, it is never replaced after construction.
     */
    private final JNISDF jnisdf;

    /**
     * Compared in milliseconds against each call's elapsed time, and only a strictly greater cost
     * goes to the timeout logger: with threshold 500, a cost of 500 logs info and a cost of 501
     * logs a warning.
     */
    private final long warningTimeThreshold;

    /**
     * When false, idleTest reports 0 without touching the native library.
     */
    private final boolean supportIdleTest;

    /**
     * 构造函数，注入Native接口操作对象
     * @param jnisdf Native接口操作对象
     * @param warningTimeThreshold 告警时间阈值
     * @param supportIdleTest 是否支持保持连接测试
     */
    CryptoLinkCommonImp(JNISDF jnisdf, long warningTimeThreshold, boolean supportIdleTest) {
        // Arguments are stored without checks. A null jnisdf shows up only at the first call,
        // where the NullPointerException is caught as a Throwable and rethrown as CryptoException.
        this.jnisdf = jnisdf;
        this.warningTimeThreshold = warningTimeThreshold;
        this.supportIdleTest = supportIdleTest;
    }

    /**
     * 获取Native接口操作对象
     * @return Native接口操作对象
     */
    JNISDF getJnisdf() {
        // Package-private; returns the same instance the lifecycle calls use, not a new one.
        return jnisdf;
    }

    /**
     * 加载CSP密码模块
     *
     * @param sdfLibPath CSP密码模块路径
     * @throws CryptoException 加载密码模块失败 【包含：sadk对接库异常、native对接库异常】
     */
    public void loadSDFLib(String sdfLibPath) throws CryptoException {
        // The start time is taken before argument validation, so the reported cost includes the
        // file checks.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib Running: sdfLibPath={}", sdfLibPath);
        // Checked before building the File, because the File constructor throws
        // NullPointerException on null.
        if (sdfLibPath == null) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
            throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed: param sdfLibPath is null");
        }

        File sdfLibFile = new File(sdfLibPath);
        // Existence is tested first, then isFile, so a path naming a directory passes the first
        // check and is rejected by the second with its own message.
        if (!sdfLibFile.exists()) {
            String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + sdfLibFile.getAbsolutePath() + " is not exists!";
            LoggerManager.exceptionLogger.error(warning);
            throw new CryptoException(warning);
        }

        if (!sdfLibFile.isFile()) {
            String warning = "CryptoNativeImpMGR loadSDFLib failed: file " + sdfLibFile.getAbsolutePath() + " is not file!";
            LoggerManager.exceptionLogger.error(warning);
            throw new CryptoException(warning);
        }
        // Catching Throwable turns native linkage errors such as UnsatisfiedLinkError, not only
        // exceptions, into CryptoException with the cause kept.
        try {
            jnisdf.loadSDFLib(sdfLibPath);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR loadSDFLib failed", e);
            throw new CryptoException("CryptoNativeImpMGR loadSDFLib failed", e);
        }
        // The cost is measured only on success; failures throw before any timing is logged.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR loadSDFLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR loadSDFLib accomplished, costTime={}", costTime);
        }
    }

    /**
     * 释放CSP密码模块
     *
     * @throws CryptoException 释放密码模块失败 【包含：sadk对接库异常、native对接库异常】
     */
    public void unloadLib() throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib Running");
        try {
            // No Java-side state or argument is checked before this native call.
            jnisdf.unloadLib();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR unloadLib failed", e);
            throw new CryptoException("CryptoNativeImpMGR unloadLib failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR unloadLib finished, costTime={}", costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR unloadLib accomplished, costTime={}", costTime);
        }
    }

    /**
     * 打开CSP密码模块设备 【该接口是建立Session的前置条件】
     *
     * @return long Device句柄Handle
     * @throws CryptoException 打开密码模块设备异常 【包含：sadk对接库异常、native对接库异常】
     */
    public long openDevice() throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice Running");
        long deviceHandle;
        try {
            deviceHandle = jnisdf.openDevice();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openDevice failed", e);
            throw new CryptoException("CryptoNativeImpMGR openDevice failed", e);
        }
        // The handle is not validated until after timing is logged, so a zero result appears in
        // the log before checkHandle throws.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openDevice finished, costTime={},deviceHandle={}", costTime, NumberHelper.hex(deviceHandle));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openDevice accomplished, costTime={},deviceHandle={}", costTime, NumberHelper.hex(deviceHandle));
        }
        // Zero is the only value refused, so a caller never receives a device handle of 0 from
        // this method.
        return checkHandle("deviceHandle", deviceHandle);
    }

    /**
     * 关闭CSP密码模块设备
     *
     * @param deviceHandle Device句柄Handle
     * @return int 状态码 0表示成功
     * @throws CryptoException 关闭密码模块设备异常 【包含：sadk对接库异常、native对接库异常】
     */
    public int closeDevice(long deviceHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
        int returnResult;
        try {
            // checkHandle runs inside the try, so a zero handle's CryptoException is caught by the
            // Throwable clause and rethrown wrapped as closeDevice failed, with the handle check
            // as its cause; the native close is then not called.
            returnResult = jnisdf.closeDevice(checkHandle("deviceHandle", deviceHandle));
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeDevice failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
            throw new CryptoException("CryptoNativeImpMGR closeDevice failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeDevice finished, costTime={},deviceHandle={},returnResult={}", costTime, NumberHelper.hex(deviceHandle), returnResult);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeDevice accomplished, costTime={},deviceHandle={},returnResult={}", costTime, NumberHelper.hex(deviceHandle), returnResult);
        }
        // A nonzero status is returned to the caller rather than thrown, and it is logged only at
        // info or warn level.
        return returnResult;
    }

    /**
     * 打开CSP密码模块设备Session 【执行业务的前置条件】
     *
     * @param deviceHandle Device句柄Handle
     * @return long Session句柄Handle
     * @throws CryptoException 打开Session异常 【包含：sadk对接库异常、native对接库接口异常】
     */
    public long openSession(long deviceHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession Running: deviceHandle={}", NumberHelper.hex(deviceHandle));
        long sessionHandle;
        try {
            // The device handle goes to the native call unchecked; only the returned session
            // handle is validated, after timing is logged.
            sessionHandle = jnisdf.openSession(deviceHandle);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR openSession failed, deviceHandle={}", NumberHelper.hex(deviceHandle), e);
            throw new CryptoException("CryptoNativeImpMGR openSession failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR openSession finished, costTime={},deviceHandle={},sessionHandle={}", costTime, NumberHelper.hex(deviceHandle), sessionHandle);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR openSession accomplished, costTime={},deviceHandle={},sessionHandle={}", costTime, NumberHelper.hex(deviceHandle), sessionHandle);
        }
        return checkHandle("sessionHandle", sessionHandle);
    }

    /**
     * 关闭CSP密码模块设备Session
     *
     * @param sessionHandle Session句柄Handle
     * @return int 状态码，0表示成功
     * @throws CryptoException 关闭密码模块设备Session异常 【包含：sadk对接库异常、native对接库接口异常】
     */
    public int closeSession(long sessionHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        int returnResult;
        try {
            // The incoming handle gets no zero check here, and a nonzero status is returned
            // without an error log.
            returnResult = jnisdf.closeSession(sessionHandle);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR closeSession failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR closeSession failed", e);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR closeSession finished, costTime={},sessionHandle={},returnResult={}", costTime, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR closeSession accomplished, costTime={},sessionHandle={},returnResult={}", costTime, NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        return returnResult;
    }

    /**
     * 获取CSP密码模块设备登录状态
     *
     * @param sessionHandle Session句柄Handle
     * @param pucStatus     登录状态
     * @return int 状态码，0表示成功
     * @throws CryptoException 获取CSP密码模块设备登录状态异常 【包含：native对接库接口异常】
     */
    public int getLoginStatus(long sessionHandle, byte[] pucStatus) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // At least one byte is required because the completion log below reads pucStatus[0]; an
        // empty array is refused before any native call.
        if (pucStatus == null || pucStatus.length < 1) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
            throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed: param pucStatus is null/invalid");
        }
        int returnResult;
        try {
            returnResult = jnisdf.getLoginStatus(sessionHandle, pucStatus);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR getLoginStatus failed", e);
        }
        // A nonzero status is logged as an error but still returned rather than thrown, leaving
        // the caller to decide what it means.
        if(returnResult!=0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getLoginStatus failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        // Timing is logged even after a nonzero status, and pucStatus[0] is printed with whatever
        // value the native call left in it.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getLoginStatus finished,sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, pucStatus[0]);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getLoginStatus accomplished,sessionHandle={},returnResult={},costTime={}, pucStatus[0]={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, pucStatus[0]);
        }
        return returnResult;
    }

    /**
     * 获取CSP密码模块设备设备相关信息
     *
     * @param sessionHandle Session句柄Handle
     * @param deviceInfo    设备信息对象，长度不小于21字节
     * @return int 状态码，0表示成功
     * @throws CryptoException 获取CSP密码模块设备设备相关信息异常 【包含：native对接库接口异常】
     */
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo Running: sessionHandle={}", NumberHelper.hex(sessionHandle));
        // Arrays shorter than 21 bytes are refused before the native call: length 20 fails here,
        // while length 21 goes through.
        if (deviceInfo == null || deviceInfo.length < 21) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
            throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed: param deviceInfo is null/invalid");
        }
        int returnResult;
        try {
            returnResult = jnisdf.getDeviceInfo(sessionHandle, deviceInfo);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={}", NumberHelper.hex(sessionHandle), e);
            throw new CryptoException("CryptoNativeImpMGR getDeviceInfo failed", e);
        }
        if(returnResult!=0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR getDeviceInfo failed, sessionHandle={},returnResult={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult));
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            // Strings.fromByteArray turns every byte of the buffer into a char, so the whole
            // array, including any unused tail, is written to the log.
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR getDeviceInfo finished,sessionHandle={},returnResult={},costTime={}, deviceInfo={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(deviceInfo));
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR getDeviceInfo accomplished, sessionHandle={},returnResult={},costTime={}, deviceInfo={}", NumberHelper.hex(sessionHandle), NumberHelper.hex(returnResult), costTime, Strings.fromByteArray(deviceInfo));
        }
        return returnResult;
    }

    /**
     * 保持连接测试，不支持时直接返回0
     *
     * @param sessionHandle Session句柄Handle
     * @return int 状态码，0表示成功
     * @throws CryptoException 保持连接测试异常 【包含：native对接库接口异常】
     */
    public int idleTest(long sessionHandle) throws CryptoException {
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest Running: sessionHandle={}", sessionHandle);
        int returnResult;
        try {
            // With supportIdleTest false, the result is 0 with no native call, yet the same timing
            // and logging still run, so the idle test reads as a success.
            returnResult = supportIdleTest ? jnisdf.idleTest(sessionHandle) : 0;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={}", sessionHandle, e);
            throw new CryptoException("CryptoNativeImpMGR idleTest failed", e);
        }
        // As with the status queries, a nonzero result is logged and returned, not thrown.
        if(returnResult!=0) {
            LoggerManager.exceptionLogger.error("CryptoNativeImpMGR idleTest failed, sessionHandle={},returnResult={}", sessionHandle, returnResult);
        }
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoNativeImpMGR idleTest finished,sessionHandle={},returnResult={},costTime={}", sessionHandle, returnResult, costTime);
        } else {
            LoggerManager.systemLogger.info("CryptoNativeImpMGR idleTest accomplished, sessionHandle={},returnResult={},costTime={}", sessionHandle, returnResult, costTime);
        }
        return returnResult;
    }

    /**
     * 校验Handle合法性
     *
     * @param handleName 句柄名称
     * @param handle     句柄
     * @return long 句柄
     * @throws CryptoException 句柄非法异常
     */
    final long checkHandle(String handleName, long handle) throws CryptoException {
        // Only 0 counts as invalid; negative values pass, so -1 is returned unchanged.
        if (handle == 0) {
            LoggerManager.exceptionLogger.error("checkHandle failed with invalid {}={}", handleName, handle);
            // The message names the failing handle through handleName, for example invalid
            // sessionHandle=0.
            throw new CryptoException(String.format("invalid %s=%d", handleName, handle));
        }
        return handle;
    }
}
