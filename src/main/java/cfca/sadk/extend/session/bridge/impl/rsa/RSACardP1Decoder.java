/*
 * Builds and checks PKCS#1 v1.5 blocks of exactly moduleLength bytes. A block is laid out as a
 * zero byte, the block type, the padding and a zero separator, with the data after the separator.
 * Stripping a block returns everything after the first zero past the header. The one piece of
 * shared state is a single SecureRandom, and only type 2 padding draws from it.
 */
package cfca.sadk.extend.session.bridge.impl.rsa;

import cfca.sadk.extend.session.CryptoException;
import cfca.sadk.extend.session.CryptoParameterException;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * PKCS#1 v1.5填充：签名为块类型1(00 01 FF..FF 00 数据)，加密为块类型2(00 02 非零随机数 00 数据)，填充至少8字节
 */
final class RSACardP1Decoder {

    /** 最少填充字节数 */
    private static final int MIN_PADDING_LENGTH = 8;
    /** 块头(00 块类型)与分隔符(00)的字节数 */
    private static final int OVERHEAD_LENGTH = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    private RSACardP1Decoder() {
    }

    /**
     * @param data          待填充数据，长度不超过moduleLength-11
     * @param moduleLength  模长字节数
     * @param forSign       true为块类型1(签名)，false为块类型2(加密)
     * @return moduleLength字节的填充块
     * @throws CryptoException 数据为空或过长
     */
    static byte[] addPKCS1Padding(byte[] data, int moduleLength, boolean forSign) throws CryptoException {
        if (data == null) {
            throw new CryptoParameterException("PKCS1Padding missing data");
        }
        // Room left for padding. For example, a 256-byte module with 20 bytes of data gives
        // 256-3-20=233. Anything under 8 is refused, so data may be at most moduleLength-11 bytes.
        int paddingLength = moduleLength - OVERHEAD_LENGTH - data.length;
        if (paddingLength < MIN_PADDING_LENGTH) {
            throw new CryptoParameterException("PKCS1Padding invalid dataLength: " + data.length
                    + ",moduleLength=" + moduleLength);
        }
        // A new array starts all zero, which already supplies byte 0 and the separator at index
        // 2+paddingLength, just before the data.
        byte[] block = new byte[moduleLength];
        block[1] = (byte) (forSign ? 1 : 2);
        if (forSign) {
            Arrays.fill(block, 2, 2 + paddingLength, (byte) 0xFF);
        } else {
            byte[] padding = new byte[paddingLength];
            RANDOM.nextBytes(padding);
            for (int i = 0; i < paddingLength; i++) {
                // Type 2 padding must hold no zero byte, because the first zero marks where the
                // data begins; each zero is redrawn until it is non-zero.
                while (padding[i] == 0) {
                    padding[i] = (byte) RANDOM.nextInt();
                }
            }
            System.arraycopy(padding, 0, block, 2, paddingLength);
        }
        // Data is written flush to the end, so 20 bytes in a 256-byte block fill indexes 236 to
        // 255.
        System.arraycopy(data, 0, block, moduleLength - data.length, data.length);
        return block;
    }

    /**
     * @param block         填充块，长度须为moduleLength
     * @param moduleLength  模长字节数
     * @param forSign       true为块类型1(签名)，false为块类型2(加密)
     * @return 去除填充后的数据
     * @throws CryptoException 块长度、块头、块类型、填充或分隔符不正确
     */
    static byte[] delPKCS1Padding(byte[] block, int moduleLength, boolean forSign) throws CryptoException {
        if (block == null || block.length != moduleLength) {
            throw new CryptoException("PKCS1Padding invalid blockLength: " + (block == null ? -1 : block.length)
                    + ",moduleLength=" + moduleLength);
        }
        int blockType = forSign ? 1 : 2;
        // Rejects blocks too short to hold the header, the separator and 8 padding bytes, and any
        // block whose first two bytes are not 00 followed by the expected type.
        if (moduleLength < OVERHEAD_LENGTH + MIN_PADDING_LENGTH || block[0] != 0 || block[1] != blockType) {
            throw new CryptoException("PKCS1Padding invalid block header, required blockType=" + blockType);
        }
        int separator = 2;
        // Scans from index 2 to the first zero. For signatures every byte passed must be 0xFF,
        // while for type 2 any non-zero byte counts as padding.
        while (separator < moduleLength && block[separator] != 0) {
            if (forSign && block[separator] != (byte) 0xFF) {
                throw new CryptoException("PKCS1Padding invalid padding byte at " + separator);
            }
            separator++;
        }
        if (separator == moduleLength) {
            throw new CryptoException("PKCS1Padding missing separator");
        }
        // A separator found at index 9 gives 7 padding bytes and is refused.
        if (separator - 2 < MIN_PADDING_LENGTH) {
            throw new CryptoException("PKCS1Padding invalid paddingLength: " + (separator - 2));
        }
        // If the separator is the last byte, the result is an empty array.
        return Arrays.copyOfRange(block, separator + 1, moduleLength);
    }
}
