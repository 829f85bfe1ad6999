/*
 * Builds the card session pool from temporary configs and drives it directly. With two sessions,
 * two polls give distinct handles and a third poll blocks and then fails, and a released handle is
 * the next one handed out. A library path that names no file makes construction fail with
 * CryptoException.
 */
package cfca.sadk.extend.session.bridge.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoInfoFactory;
import cfca.sadk.extend.session.SessionJobs;

import org.junit.Test;

/**
 * The card session pool: handles are handed out, handed back, and a poll times out when none is free.
 */
public class CryptoLinkManagerTest {

    @Test
    public void sessionPoolHandsBackAndTimesOut() throws Exception {
        // sdfLibPath names pom.xml, an existing file that is not a library; the pool is still
        // expected to build and hand out handles with it.
        CryptoLinkManager manager = new CryptoLinkManager(CryptoInfoFactory.buildWithConfigFile(SessionJobs.writeConfig(
                "<enableSM2Card>true</enableSM2Card><sdfLibPath>pom.xml</sdfLibPath>"
                        + "<sessionNumber>2</sessionNumber><sessionTimeout>200</sessionTimeout>")));
        Long first = manager.pollSessionHandle();
        Long second = manager.pollSessionHandle();
        assertNotEquals(first, second);

        long start = System.currentTimeMillis();
        assertThrows(CryptoException.class, manager::pollSessionHandle);
        // The test measures in wall-clock milliseconds, so the failing poll must block at least
        // the sessionTimeout of 200 before it throws.
        assertTrue(System.currentTimeMillis() - start >= 200);

        manager.releaseSessionHandle(second);
        // After a handle is released, idleTest must report true.
        assertTrue(manager.idleTest());
        // The handle that was just released is the one the next poll returns.
        assertEquals(second, manager.pollSessionHandle());
    }

    @Test
    public void missingSdfLibraryFails() throws Exception {
        assertThrows(CryptoException.class, () -> new CryptoLinkManager(CryptoInfoFactory.buildWithConfigFile(
                SessionJobs.writeConfig("<enableSM2Card>true</enableSM2Card><sdfLibPath>no/such/libsdf.so</sdfLibPath>"))));
    }
}
