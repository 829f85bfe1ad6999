/*
 * Runs every inherited session job on a session whose config turns off the SM2, RSA and ECC card
 * switches. It also checks that the card-only calls fail, and that config files that can't be
 * loaded fail.
 */
package cfca.sadk.extend.session;

import static org.junit.Assert.assertThrows;

import cfca.sadk.algorithm.common.PKIException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session jobs with the card turned off: everything in software.
 */
public class CardOffSessionTest extends SessionJobs {

    @BeforeClass
    public static void openSession() throws Exception {
        // The config comes from a temporary file, so the test doesn't depend on the sample config
        // in src/main/resources.
        session = ExtendLib.getSingleton(writeConfig(
                "<enableSM2Card>false</enableSM2Card><enableRSACard>false</enableRSACard><enableECCCard>false</enableECCCard>"));
    }

    @Test
    public void protectKeyAndKeyImportNeedTheCard() {
        // With no card, asking for the protect key and importing a key pair both end in
        // PKIException; 192 bytes is the key block length that CardOnSessionTest builds.
        assertThrows(PKIException.class, () -> session.exportEncPublicKey());
        assertThrows(PKIException.class, () -> session.importSM2KeyPair(new byte[192], 1));
    }

    @Test
    public void missingOrBrokenConfigFails() throws Exception {
        // A path with no file, a sessionNumber that isn't a number, and an unclosed element (which
        // makes the whole file malformed XML) each fail with PKIException.
        assertThrows(PKIException.class, () -> ExtendLib.getSingleton("no/such/cryptoInfo.xml"));
        assertThrows(PKIException.class, () -> ExtendLib.getSingleton(writeConfig("<sessionNumber>four</sessionNumber>")));
        assertThrows(PKIException.class, () -> ExtendLib.getSingleton(writeConfig("<enableSM2Card>")));
    }
}
