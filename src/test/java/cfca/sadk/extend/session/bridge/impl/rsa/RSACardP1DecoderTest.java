package cfca.sadk.extend.session.bridge.impl.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import cfca.sadk.extend.session.CryptoException;

import org.junit.Test;

/**
 * PKCS#1 v1.5 blocks: what a signature or a decryption rests on is refused when it is malformed.
 */
public class RSACardP1DecoderTest {

    private static final byte[] DATA = { 1, 2, 3, 4, 5 };

    @Test
    public void paddingRoundTripsAndMalformedBlocksAreRefused() throws Exception {
        // In a 64-byte block, 5 data bytes leave 64 - 3 - 5 = 56 padding bytes after 00 01 and
        // before the 00 separator. true selects the signature block.
        byte[] signBlock = RSACardP1Decoder.addPKCS1Padding(DATA, 64, true);
        byte[] encryptBlock = RSACardP1Decoder.addPKCS1Padding(DATA, 64, false);
        assertArrayEquals(DATA, RSACardP1Decoder.delPKCS1Padding(signBlock, 64, true));
        assertArrayEquals(DATA, RSACardP1Decoder.delPKCS1Padding(encryptBlock, 64, false));

        // block type of the other use
        assertThrows(CryptoException.class, () -> RSACardP1Decoder.delPKCS1Padding(encryptBlock, 64, true));
        // a padding byte that is not FF in a signature block
        byte[] badPadding = signBlock.clone();
        // Index 5 lies in the padding, bytes 2 to 57.
        badPadding[5] = 0x7F;
        assertThrows(CryptoException.class, () -> RSACardP1Decoder.delPKCS1Padding(badPadding, 64, true));
        // no 00 separator
        byte[] noSeparator = signBlock.clone();
        // Byte 58 is the 00 separator. Setting it and the data to FF leaves no zero after the
        // padding.
        noSeparator[64 - DATA.length - 1] = (byte) 0xFF;
        java.util.Arrays.fill(noSeparator, 64 - DATA.length, 64, (byte) 0xFF);
        assertThrows(CryptoException.class, () -> RSACardP1Decoder.delPKCS1Padding(noSeparator, 64, true));
        // fewer than 8 padding bytes
        byte[] shortPadding = new byte[16];
        // 00 01, then FF at 2 to 8, then zero at 9 gives only 7 padding bytes.
        shortPadding[1] = 1;
        java.util.Arrays.fill(shortPadding, 2, 9, (byte) 0xFF);
        assertThrows(CryptoException.class, () -> RSACardP1Decoder.delPKCS1Padding(shortPadding, 16, true));
        // data too long for the module
        assertThrows(CryptoException.class, () -> RSACardP1Decoder.addPKCS1Padding(new byte[54], 64, true));
    }
}
