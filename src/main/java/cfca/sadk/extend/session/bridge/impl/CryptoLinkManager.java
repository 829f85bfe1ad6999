/*
 * Sets up a pool of session handles on a crypto card reached through a native SDF library, and
 * lends them out one at a time. The constructor initializes OpenSSL through JNI, loads the
 * library, opens the device, and reads the device info over a short-lived session. It then opens
 * sessionNumber sessions into a blocking queue. Callers take a handle with pollSessionHandle,
 * which waits at most the session timeout, and must hand it back with releaseSessionHandle;
 * idleTest does both steps itself. The time taken by construction, pool setup and each poll is
 * compared with warningTimeThreshold to choose between a warning log and an info log.
 */
package cfca.sadk.extend.session.bridge.impl;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfo;
import cfca.sadk.extend.session.link.ICryptoLink;
import cfca.sadk.extend.session.link.jni.CryptoLinkImp;
import cfca.sadk.extend.session.util.NumberHelper;
import cfca.sadk.org.bouncycastle.util.Strings;
import cfca.sadk.system.logging.LoggerManager;

import cryptokit.jni.JNIInit;
import cryptokit.jni.JNISDF;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Crypto Manager
 * <p>
 *
 */
public final class CryptoLinkManager {

    /* define cryptoAPI to call crypto card */
    private final ICryptoLink cryptoAPI;

    /* if execute time is timeout,it will use this value to check and print warning log. */
    private final long warningTimeThreshold;

    /* sessionHandle gets the value of timeout which is milliseconds */
    private final long sessionHandleTimeout;

    /* bufferQueue is used to storage sessionHandle */
    private final LinkedBlockingQueue<Long> sessionHandles;

    /* deviceInfo is used to record device information. */
    private final byte[] deviceInfo;

    /**
     * Volatile so that a thread reading it outside the lock in getSingleton sees the fully built
     * manager that was published inside the lock.
     */
    private static volatile CryptoLinkManager SINGLETON = null;

    /**
     * Double-checked lazy creation: cryptoInfo is used only by the call that builds the instance,
     * and later calls ignore their argument and return that instance. If the constructor throws,
     * SINGLETON stays null, so the next call tries again.
     */
    public static CryptoLinkManager getSingleton(CryptoInfo cryptoInfo) throws CryptoException {
        if (SINGLETON == null) {
            synchronized (CryptoLinkManager.class) {
                if (SINGLETON == null) {
                    // The manager is built in a local and assigned only after construction
                    // completes, so other threads never observe a partly initialized instance.
                    CryptoLinkManager manager = new CryptoLinkManager(cryptoInfo);
                    LoggerManager.systemLogger.info("CryptoManager build instance {}", manager);
                    SINGLETON = manager;
                }
            }
        }
        return SINGLETON;
    }

    /**
     * Throws CryptoException when cryptoInfo is null, when OpenSSL initialization fails, when the
     * device info cannot be read, or when any pool session fails to open. It is public, so
     * instances can also be created outside getSingleton.
     */
    public CryptoLinkManager(CryptoInfo cryptoInfo) throws CryptoException {
        long strTime = System.currentTimeMillis();

        if (cryptoInfo == null) {
            throw new CryptoException("CryptoLinkManager construct failed: cryptoInfo is NULL");
        }
        String sdfLibPath = cryptoInfo.getSdfLibPath();
        long warningTimeThreshold = cryptoInfo.getWarningTimeThreshold();
        int sessionNumber = cryptoInfo.getSessionNumber();
        long sessionHandleTimeout = cryptoInfo.getSessionTimeout();

        boolean supportIdleTest = cryptoInfo.isSupportIdleTest();
        LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},supportIdleTest={})",
                sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, supportIdleTest);

        try {
            // Throwable is caught so that Errors from native initialization, not only exceptions,
            // reach the caller as CryptoException.
            JNIInit.initOpenSSL();
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct initOpenSSL failed", e);
            throw new CryptoException("CryptoSessionManager construct initOpenSSL failed", e);
        }
        try {
            int returnResult;
            /* create cryptoAPI, warningTimeThreshold and SessionHandleTimeout */
            ICryptoLink cryptoAPI = new CryptoLinkImp(new JNISDF(), warningTimeThreshold, supportIdleTest);
            // This field is set before openCryptoSession runs, because that method reads it to
            // decide how to log its own timing.
            this.warningTimeThreshold = warningTimeThreshold;
            // A negative timeout becomes 5000 ms; for example, -1 gives a 5 s wait. Zero is kept,
            // so pollSessionHandle does not wait and fails at once when the queue is empty.
            this.sessionHandleTimeout = (sessionHandleTimeout < 0) ? 5000L : sessionHandleTimeout;

            /* configure the sdf path */
            cryptoAPI.loadSDFLib(sdfLibPath);

            /* open the device */
            long deviceHandle = cryptoAPI.openDevice();

            /* open the session */
            long sessionHandle = cryptoAPI.openSession(deviceHandle);

            /* getDeviceInfo */
            byte[] deviceInfo = new byte[21];
            // The session opened just above exists only for this read, and it is closed on the
            // next line before the result is checked, so it is released on both success and
            // failure.
            returnResult = cryptoAPI.getDeviceInfo(sessionHandle, deviceInfo);
            cryptoAPI.closeSession(sessionHandle);
            this.cryptoAPI = cryptoAPI;
            // deviceInfo is assigned before openCryptoSession runs, because that method logs
            // getDeviceInfo().
            this.deviceInfo = deviceInfo;
            // Any nonzero code from the card is a failure. The device is closed before throwing,
            // because the pool has not been created yet.
            if (returnResult != 0) {
                LoggerManager.exceptionLogger.error("CryptoSessionManager getDeviceInfo failed: returnResult={}", NumberHelper.hex(returnResult));
                cryptoAPI.closeDevice(deviceHandle);
                throw new CryptoException("CryptoSessionManager getDeviceInfo failed: returnResult=" + NumberHelper.hex(returnResult));
            }
            this.sessionHandles = openCryptoSession(cryptoAPI, deviceHandle, sessionNumber);
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("CryptoSessionManager construct failed", e);
            throw e;
        }
        // The measured time covers OpenSSL initialization, device opening, the device-info read
        // and the whole pool setup.
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},deviceInfo={})",
                    sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, getDeviceInfo());
        }else {
            LoggerManager.systemLogger.info("CryptoSessionManager construct(sdfLibPath={},warningTimeThreshold={},sessionNumber={},sessionHandleTimeout={},deviceInfo={})",
                    sdfLibPath, warningTimeThreshold, sessionNumber, sessionHandleTimeout, getDeviceInfo());
        }
    }


    /**
     * open sdf sessionHandle
     *
     * @param cryptoAPI
     * @param deviceHandle
     * @param sessionNumber
     * @return LinkedBlockingQueue<Long>
     * @throws CryptoException
     */
    private final LinkedBlockingQueue<Long> openCryptoSession(ICryptoLink cryptoAPI, long deviceHandle, int sessionNumber) throws CryptoException {
        // Opens sessionNumber sessions one after another on the same device. A sessionNumber of
        // zero or less yields an empty queue, and then every poll times out. Any failure,
        // including an Error, is wrapped in CryptoException.
        long strTime = System.currentTimeMillis();
        LoggerManager.systemLogger.info("OpenCryptoSession...");

        // The queue is created without a capacity, so add in releaseSessionHandle and idleTest
        // does not block waiting for space.
        LinkedBlockingQueue<Long> sessionHandles = new LinkedBlockingQueue<Long>();
        int i = 0;
        try {
            while (i < sessionNumber) {
                // The counter is incremented before the open, so the log numbers sessions from #1
                // to #sessionNumber.
                i++;

                long session = cryptoAPI.openSession(deviceHandle);
                LoggerManager.systemLogger.info("OpenCryptoSession sessionHandle#{}={}", i, session);
                sessionHandles.add(session);
            }
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("OpenCryptoSession failed", e);
            throw new CryptoException("OpenCryptoSession failed", e);
        }
        LoggerManager.systemLogger.info("OpenCryptoSession Successfully!");
        long costTime = System.currentTimeMillis() - strTime;
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("OpenCryptoSession costTime={}, deviceInfo={}", costTime, getDeviceInfo());
        } else {
            LoggerManager.systemLogger.info("OpenCryptoSession costTime={}, deviceInfo={}", costTime, getDeviceInfo());
        }
        return sessionHandles;
    }

    /**
     * poll sessionHandle From ResourceQ, which was initialized in constructor.
     *
     * @return Long
     * @throws CryptoException if InterruptedException occur,it would throw CryptoException("pollSessionHandle throw InterruptedException");
     * if pollSessionHandle timeout,it would throw CryptoException("pollSessionHandle timeout in " + sessionHandleTimeout + " milliseconds")
     */
    protected final Long pollSessionHandle() throws CryptoException {
        // Blocks until a handle is free or sessionHandleTimeout elapses. For example, with all 4
        // handles lent out and a 5000 ms timeout, the caller waits up to 5 s and then gets a
        // CryptoException. An interrupt while waiting also becomes a CryptoException.
        long strTime = System.currentTimeMillis();
        Long sessionHandle;
        try {
            sessionHandle = sessionHandles.poll(this.sessionHandleTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LoggerManager.exceptionLogger.error("pollSessionHandle throw InterruptedException", e);
            throw new CryptoException("pollSessionHandle throw InterruptedException", e);
        }
        // A null result from poll means the timeout expired with no handle returned to the queue.
        if (sessionHandle == null) {
            LoggerManager.exceptionLogger.error("pollSessionHandle timeout in {} milliseconds", sessionHandleTimeout);
            throw new CryptoException("pollSessionHandle timeout in " + sessionHandleTimeout + " milliseconds");
        }
        long costTime = System.currentTimeMillis() - strTime;
        // The measured time is the wait for a free handle, so a warning here points to pool
        // contention. For example, with a threshold of 1000 ms, a 1200 ms wait logs a warning.
        if (costTime > warningTimeThreshold) {
            LoggerManager.timeoutLogger.warn("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}", NumberHelper.hex(sessionHandle.longValue()), costTime, (sessionHandleTimeout));
        }else {
            LoggerManager.systemLogger.info("pollSessionHandle sessionHandle={},costTime={}, pollTimeout={}", NumberHelper.hex(sessionHandle.longValue()), costTime, sessionHandleTimeout);
        }
        return sessionHandle;
    }

    /**
     * release sessionHandle to ResourceQ; a null sessionHandle is ignored.
     *
     * @param sessionHandle
     * @throws CryptoException
     */
    protected final void releaseSessionHandle(Long sessionHandle) throws CryptoException {
        // Each polled handle must be released exactly once. The queue does not check for
        // duplicates or for handles that did not come from this pool.
        if (sessionHandle != null) {
            LoggerManager.systemLogger.info("releaseSessionHandle sessionHandle={}", NumberHelper.hex(sessionHandle.longValue()));
            sessionHandles.add(sessionHandle);
        }
    }

    /**
     * idleTest is designed to test the state of cryptocard
     *
     * @return boolean
     * @throws CryptoException if idleTest return value not 0, it will throw CryptoException;
     * if other unknown error happened, it would throw CryptoException("idleTest failed", e)
     */
    protected final boolean idleTest() throws CryptoException {
        // Borrows a handle, runs the card's idle test on it, and always puts the handle back in
        // finally. It returns true on success; a nonzero card result throws instead of returning
        // false.
        LoggerManager.systemLogger.info("idleTest running: ");
        boolean idleTestResult = false;
        Long sessionHandle = null;
        try {
            // If the poll itself fails, sessionHandle stays null, so the finally block has nothing
            // to return.
            sessionHandle = pollSessionHandle();
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}", NumberHelper.hex(sessionHandle.longValue()));
            int returnValue = cryptoAPI.idleTest(sessionHandle);
            LoggerManager.systemLogger.info("idleTest sessionHandle: {}, returnValue={}", NumberHelper.hex(sessionHandle.longValue()), NumberHelper.hex(returnValue));
            idleTestResult = (returnValue == 0);
            if (!idleTestResult) {
                LoggerManager.exceptionLogger.error("idleTest sessionHandle: {}, returnValue={}", NumberHelper.hex(sessionHandle.longValue()), NumberHelper.hex(returnValue));
                throw new CryptoException("idleTest failed: returnValue=" + NumberHelper.hex(returnValue));
            }
        } catch (CryptoException e) {
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw e;
        } catch (Throwable e) {
            LoggerManager.exceptionLogger.error("idleTest failed");
            throw new CryptoException("idleTest failed", e);
        } finally {
            // The handle goes straight back into the queue on both the success and the failure
            // path, without the release log line.
            if (sessionHandle != null) {
                sessionHandles.add(sessionHandle);
            }
        }
        LoggerManager.systemLogger.info("idleTest passed");
        return idleTestResult;
    }

    /**
     * returns deviceInfo of the being-called cryptocard
     *
     * @return String
     */
    String getDeviceInfo() {
        // The text is built from the 21-byte buffer filled by the card at construction; its length
        // is fixed regardless of how many bytes the card wrote.
        return (deviceInfo == null) ? "NONE" : Strings.fromByteArray(deviceInfo);
    }

    /**
     * getCryptoAPI is mainly used for invoking the crypto card interface
     *
     * @return cfca.sadk.extend.session.link.ICryptoLink
     */
    ICryptoLink getCryptoAPI() {
        // Calls on this link take session handles obtained from pollSessionHandle, which must be
        // released afterwards.
        return cryptoAPI;
    }

}
