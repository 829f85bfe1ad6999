/*
 * Stand-in for the JNI library's cryptokit.jni.JNISDF: the crypto card, an SDF (GM/T 0018) device
 * reached over JNI. Here it is plain Java: handles are counters, the keys kept at an index live in
 * memory (made the first time the index is asked for), SM2 is handed on to BCSoftLib, ECDSA and
 * EC key pairs to BouncyCastle, raw RSA to the JNIRSA stand-ins. Card data formats (big-endian,
 * right-aligned): ECC public key 68 bytes bits | X | Y, private key 36 bytes bits | D, signature
 * r | s, SM2 ciphertext X | Y | C3 | L (4) | C2; RSA public key 1028 bytes bits | m | e, private key
 * 2820 bytes bits | m | e | d (512 each) | p | q | dp | dq | qinv (256 each).
 * Every method returns 0 on success and an SDF error code otherwise; none throws.
 */
package cryptokit.jni;

import cfca.sadk.algorithm.common.Mechanism;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPrivateKey;
import cfca.sadk.org.bouncycastle.jcajce.provider.asymmetric.sm.GMTPublicKey;
import cfca.sadk.system.logging.LoggerManager;

import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JNISDF {

    private static final int SDR_OK = 0;
    private static final int SDR_UNKNOWERR = 0x01000001;
    private static final int SDR_OPENDEVICE = 0x01000005;
    private static final int SDR_OPENSESSION = 0x01000006;
    private static final int SDR_KEYNOTEXIST = 0x01000008;
    private static final int SDR_ALGNOTSUPPORT = 0x01000009;
    private static final int SDR_PKOPERR = 0x0100000B;
    private static final int SDR_SKOPERR = 0x0100000C;
    private static final int SDR_VERIFYERR = 0x0100000E;
    private static final int SDR_KEYERR = 0x01000015;
    private static final int SDR_ENCDATAERR = 0x01000016;
    private static final int SDR_NOBUFFER = 0x0100001C;
    private static final int SDR_INARGERR = 0x0100001D;

    private static final int SGD_SM2_1 = 0x00020200;
    private static final int SGD_SM2_3 = 0x00020800;

    private static final int ECC_BITS = 256;
    private static final int ECC_LENGTH = 32;
    private static final int RSA_KEY_BITS = 2048;
    private static final int RSA_NUMBER_LENGTH = 512;
    private static final int RSA_PRIME_LENGTH = 256;
    private static final int RSA_PUBLICKEYDATA_LENGTH = 1028;
    private static final int RSA_PRIVATEKEYDATA_LENGTH = 2820;
    /** X | Y | C3 of the card ciphertext, followed by L (4) */
    private static final int SM2_CIPHER_HEAD = 96;
    /** importEncryptedECCKeyPairs data: raw C1C3C2 of D (128) | X | Y */
    private static final int IMPORT_CIPHER_LENGTH = 128;
    private static final int IMPORT_DATA_LENGTH = 192;

    private static final byte[] DEVICE_INFO = "JNISDF Java stand-in".getBytes(StandardCharsets.US_ASCII);

    private final AtomicLong handles = new AtomicLong(0x5DF00000L);
    private final Map<Long, Boolean> devices = new ConcurrentHashMap<>();
    /** open session handle to its device handle */
    private final Map<Long, Long> sessions = new ConcurrentHashMap<>();

    private final Map<Integer, GMTPrivateKey> signKeys = new ConcurrentHashMap<>();
    private final Map<Integer, GMTPrivateKey> encKeys = new ConcurrentHashMap<>();
    /** index to {public key data, private key data} */
    private final Map<Integer, byte[][]> rsaKeys = new ConcurrentHashMap<>();

    private final GMTPrivateKey protectKey;
    private final SecureRandom random = new SecureRandom();

    private volatile String sdfLibPath;

    public JNISDF() {
        try {
            protectKey = newSM2Key();
        } catch (PKIException e) {
            throw new IllegalStateException("JNISDF stand-in: SM2 protect key generation failure", e);
        }
    }

    public void loadSDFLib(String sdfLibPath) {
        this.sdfLibPath = sdfLibPath;
    }

    public void unloadLib() {
        this.sdfLibPath = null;
    }

    /** @return a new device handle, 0 when no library was loaded */
    public long openDevice() {
        if (sdfLibPath == null) {
            return 0;
        }
        long device = handles.incrementAndGet();
        devices.put(device, Boolean.TRUE);
        return device;
    }

    public int closeDevice(long deviceHandle) {
        if (devices.remove(deviceHandle) == null) {
            return SDR_OPENDEVICE;
        }
        sessions.values().removeIf(device -> device == deviceHandle);
        return SDR_OK;
    }

    /** @return a new session handle, 0 when the device is not open */
    public long openSession(long deviceHandle) {
        if (!devices.containsKey(deviceHandle)) {
            return 0;
        }
        long session = handles.incrementAndGet();
        sessions.put(session, deviceHandle);
        return session;
    }

    public int closeSession(long sessionHandle) {
        return sessions.remove(sessionHandle) == null ? SDR_OPENSESSION : SDR_OK;
    }

    public int idleTest(long sessionHandle) {
        return sessions.containsKey(sessionHandle) ? SDR_OK : SDR_OPENSESSION;
    }

    /** Puts 1 (logged in) into pucStatus[0] for an open session. */
    public int getLoginStatus(long sessionHandle, byte[] pucStatus) {
        if (!sessions.containsKey(sessionHandle)) {
            return SDR_OPENSESSION;
        }
        pucStatus[0] = 1;
        return SDR_OK;
    }

    /** Fills all of deviceInfo with ASCII text naming this stand-in, padded with spaces. */
    public int getDeviceInfo(long sessionHandle, byte[] deviceInfo) {
        return call("getDeviceInfo", () -> {
            Arrays.fill(deviceInfo, (byte) ' ');
            System.arraycopy(DEVICE_INFO, 0, deviceInfo, 0, Math.min(DEVICE_INFO.length, deviceInfo.length));
            return SDR_OK;
        });
    }

    // ---------------------------------------------------------------- SM2 / ECC

    /** algID SGD_SM2_1/SGD_SM2_3: an SM2 key pair; an ECC curve id: an EC key pair on that curve. */
    public int generateKeyPairECC(long sessionHandle, int algID, int keyBits, byte[] publicKeyData,
            byte[] privateKeyData) {
        return call("generateKeyPairECC", () -> {
            if (isSM2(algID)) {
                GMTPrivateKey key = newSM2Key();
                writeECCPublicKey(publicKeyData, key.getSM2PublicKey());
                writeECCPrivateKey(privateKeyData, key.getD());
                return SDR_OK;
            }
            ECDomainParameters domain = curve(algID);
            if (domain == null) {
                return SDR_ALGNOTSUPPORT;
            }
            ECKeyPairGenerator generator = new ECKeyPairGenerator();
            generator.init(new ECKeyGenerationParameters(domain, random));
            AsymmetricCipherKeyPair pair = generator.generateKeyPair();
            ECPoint q = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
            writeECCPublicKey(publicKeyData, q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
            writeECCPrivateKey(privateKeyData, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
            return SDR_OK;
        });
    }

    /** algType SGD_SM2_1: the index's signature key; SGD_SM2_3: its encryption key. */
    public int exportPublicKeyECC(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        return call("exportPublicKeyECC", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            if (algType != SGD_SM2_1 && algType != SGD_SM2_3) {
                return SDR_ALGNOTSUPPORT;
            }
            GMTPrivateKey key = indexKey(algType == SGD_SM2_1 ? signKeys : encKeys, keyIndex);
            writeECCPublicKey(publicKeyData, key.getSM2PublicKey());
            return SDR_OK;
        });
    }

    /** The public key of the card's SM2 protect key pair. */
    public int exportProtectKey(long sessionHandle, byte[] publicKeyData) {
        return call("exportProtectKey", () -> {
            writeECCPublicKey(publicKeyData, protectKey.getSM2PublicKey());
            return SDR_OK;
        });
    }

    /**
     * Stores an SM2 encryption key pair at the index: data is raw C1C3C2 (128 bytes) of D under the
     * protect public key | X (32) | Y (32).
     */
    public int importEncryptedECCKeyPairs(long sessionHandle, int keyIndex, byte[] data) {
        return call("importEncryptedECCKeyPairs", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            if (data == null || data.length != IMPORT_DATA_LENGTH) {
                return SDR_INARGERR;
            }
            byte[] d;
            try {
                d = BCSoftLib.INSTANCE().decrypt(new Mechanism(Mechanism.SM2), protectKey,
                        Arrays.copyOf(data, IMPORT_CIPHER_LENGTH));
            } catch (PKIException e) {
                LoggerManager.exceptionLogger.error("JNISDF importEncryptedECCKeyPairs decrypt failure", e);
                return SDR_ENCDATAERR;
            }
            if (d.length != ECC_LENGTH || new BigInteger(1, d).signum() == 0) {
                return SDR_KEYERR;
            }
            GMTPrivateKey key = new GMTPrivateKey(new BigInteger(1, d), null);
            GMTPublicKey publicKey = key.getSM2PublicKey();
            if (!publicKey.getPubX().equals(number(data, IMPORT_CIPHER_LENGTH, ECC_LENGTH))
                    || !publicKey.getPubY().equals(number(data, IMPORT_CIPHER_LENGTH + ECC_LENGTH, ECC_LENGTH))) {
                return SDR_KEYERR;
            }
            encKeys.put(keyIndex, key);
            return SDR_OK;
        });
    }

    /** SM2 signature (r | s) of the first hashLength bytes with the index's signature key. */
    public int internalSignECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signOutput) {
        return call("internalSignECC", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            return signSM2(indexKey(signKeys, keyIndex), Arrays.copyOf(hashInput, hashLength), signOutput);
        });
    }

    /** SM2 (algID SGD_SM2_1/3) or ECDSA (an ECC curve id) signature r | s of the first hashLength bytes. */
    public int externalSignECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] hashInput,
            int hashLength, byte[] dataOutput) {
        return call("externalSignECC", () -> {
            byte[] hash = Arrays.copyOf(hashInput, hashLength);
            BigInteger d = number(privateKeyData, 4, ECC_LENGTH);
            if (isSM2(algID)) {
                return signSM2(new GMTPrivateKey(d, null), hash, dataOutput);
            }
            ECDomainParameters domain = curve(algID);
            if (domain == null) {
                return SDR_ALGNOTSUPPORT;
            }
            ECDSASigner signer = new ECDSASigner();
            signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, domain), random));
            BigInteger[] rs = signer.generateSignature(hash);
            putNumber(dataOutput, 0, ECC_LENGTH, rs[0]);
            putNumber(dataOutput, ECC_LENGTH, ECC_LENGTH, rs[1]);
            return SDR_OK;
        });
    }

    /** Verifies an SM2 signature with the index's signature key; SDR_VERIFYERR when it does not match. */
    public int internalVerifyECC(long sessionHandle, int keyIndex, byte[] hashInput, int hashLength, byte[] signature) {
        return call("internalVerifyECC", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            return verifySM2(indexKey(signKeys, keyIndex).getSM2PublicKey(), Arrays.copyOf(hashInput, hashLength),
                    signature);
        });
    }

    /** Verifies an SM2 or ECDSA signature r | s; SDR_VERIFYERR when it does not match. */
    public int externalVerifyECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] hashInput,
            int hashLength, byte[] signature) {
        return call("externalVerifyECC", () -> {
            byte[] hash = Arrays.copyOf(hashInput, hashLength);
            BigInteger x = number(publicKeyData, 4, ECC_LENGTH);
            BigInteger y = number(publicKeyData, 4 + ECC_LENGTH, ECC_LENGTH);
            if (isSM2(algID)) {
                return verifySM2(new GMTPublicKey(x, y), hash, signature);
            }
            ECDomainParameters domain = curve(algID);
            if (domain == null) {
                return SDR_ALGNOTSUPPORT;
            }
            if (signature == null || signature.length < 2 * ECC_LENGTH) {
                return SDR_VERIFYERR;
            }
            ECDSASigner signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(domain.getCurve().createPoint(x, y), domain));
            boolean verified = signer.verifySignature(hash, number(signature, 0, ECC_LENGTH),
                    number(signature, ECC_LENGTH, ECC_LENGTH));
            return verified ? SDR_OK : SDR_VERIFYERR;
        });
    }

    /** SM2 encryption of dataInput[0..dataLength) with the index's encryption key, card ciphertext out. */
    public int internalEncryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, int dataLength,
            byte[] dataOutput) {
        return call("internalEncryptECC", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            if (!isSM2(algID)) {
                return SDR_ALGNOTSUPPORT;
            }
            return encryptSM2(indexKey(encKeys, keyIndex).getSM2PublicKey(), dataInput, dataLength, dataOutput);
        });
    }

    /** SM2 encryption of dataInput[0..dataLength) with the public key data, card ciphertext out. */
    public int externalEncryptECC(long sessionHandle, int algID, byte[] publicKeyData, byte[] dataInput,
            int dataLength, byte[] dataOutput) {
        return call("externalEncryptECC", () -> {
            if (!isSM2(algID)) {
                return SDR_ALGNOTSUPPORT;
            }
            GMTPublicKey key = new GMTPublicKey(number(publicKeyData, 4, ECC_LENGTH),
                    number(publicKeyData, 4 + ECC_LENGTH, ECC_LENGTH));
            return encryptSM2(key, dataInput, dataLength, dataOutput);
        });
    }

    /** SM2 decryption of a card ciphertext with the index's encryption key; length in dataOutputLength[0]. */
    public int internalDecryptECC(long sessionHandle, int keyIndex, int algID, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputLength) {
        return call("internalDecryptECC", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            if (!isSM2(algID)) {
                return SDR_ALGNOTSUPPORT;
            }
            return decryptSM2(indexKey(encKeys, keyIndex), dataInput, dataOutput, dataOutputLength);
        });
    }

    /** SM2 decryption of a card ciphertext with the private key data; length in dataOutputLength[0]. */
    public int externalDecryptECC(long sessionHandle, int algID, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputLength) {
        return call("externalDecryptECC", () -> {
            if (!isSM2(algID)) {
                return SDR_ALGNOTSUPPORT;
            }
            GMTPrivateKey key = new GMTPrivateKey(number(privateKeyData, 4, ECC_LENGTH), null);
            return decryptSM2(key, dataInput, dataOutput, dataOutputLength);
        });
    }

    // ---------------------------------------------------------------- RSA

    public int generateKeyPairRSA(long sessionHandle, int keyBits, byte[] publicKeyData, byte[] privateKeyData) {
        return call("generateKeyPairRSA", () -> {
            byte[][] keyData = newRSAKey(keyBits);
            System.arraycopy(keyData[0], 0, publicKeyData, 0, RSA_PUBLICKEYDATA_LENGTH);
            System.arraycopy(keyData[1], 0, privateKeyData, 0, RSA_PRIVATEKEYDATA_LENGTH);
            return SDR_OK;
        });
    }

    /** The index's RSA public key data (one RSA key pair per index: algType is not used). */
    public int exportPublicKeyRSA(long sessionHandle, int keyIndex, int algType, byte[] publicKeyData) {
        return call("exportPublicKeyRSA", () -> {
            if (keyIndex <= 0) {
                return SDR_KEYNOTEXIST;
            }
            System.arraycopy(indexRSAKey(keyIndex)[0], 0, publicKeyData, 0, RSA_PUBLICKEYDATA_LENGTH);
            return SDR_OK;
        });
    }

    public int externalPublicKeyOperationRSA(long sessionHandle, byte[] publicKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputSize) {
        return call("externalPublicKeyOperationRSA",
                () -> publicOperation(publicKeyData, dataInput, dataOutput, dataOutputSize));
    }

    public int internalPublicKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        return call("internalPublicKeyOperationRSA", () -> keyIndex <= 0 ? SDR_KEYNOTEXIST
                : publicOperation(indexRSAKey(keyIndex)[0], dataInput, dataOutput, dataOutputSize));
    }

    public int internalPrivateKeyOperationRSA(long sessionHandle, int keyIndex, byte[] dataInput, byte[] dataOutput,
            int[] dataOutputSize) {
        return call("internalPrivateKeyOperationRSA", () -> keyIndex <= 0 ? SDR_KEYNOTEXIST
                : privateOperation(indexRSAKey(keyIndex)[1], dataInput, dataOutput, dataOutputSize));
    }

    public int externalPrivateKeyOperationRSA(long sessionHandle, byte[] privateKeyData, byte[] dataInput,
            byte[] dataOutput, int[] dataOutputSize) {
        return call("externalPrivateKeyOperationRSA",
                () -> privateOperation(privateKeyData, dataInput, dataOutput, dataOutputSize));
    }

    // ---------------------------------------------------------------- helpers

    private interface Operation {
        int run() throws Exception;
    }

    /** Runs an operation; any exception is logged and returned as SDR_UNKNOWERR. */
    private static int call(String name, Operation operation) {
        try {
            return operation.run();
        } catch (Exception e) {
            LoggerManager.exceptionLogger.error("JNISDF {} failure", name, e);
            return SDR_UNKNOWERR;
        }
    }

    private static boolean isSM2(int algID) {
        return algID == SGD_SM2_1 || algID == SGD_SM2_3;
    }

    /** @return the domain of an ECC curve id, null for an unknown id */
    private static ECDomainParameters curve(int algID) {
        String name;
        switch (algID) {
            case 0x00080100:
                name = "secp256r1";
                break;
            case 0x00080200:
                name = "secp256k1";
                break;
            case 0x00080400:
                name = "brainpoolP256r1";
                break;
            default:
                return null;
        }
        return new ECDomainParameters(ECNamedCurveTable.getByName(name));
    }

    private static GMTPrivateKey newSM2Key() throws PKIException {
        return (GMTPrivateKey) BCSoftLib.INSTANCE().generateKeyPair(new Mechanism(Mechanism.SM2), ECC_BITS).getPrivate();
    }

    /** The SM2 key pair kept at the index, made the first time it is asked for. */
    private static GMTPrivateKey indexKey(Map<Integer, GMTPrivateKey> keys, int keyIndex) {
        return keys.computeIfAbsent(keyIndex, index -> {
            try {
                return newSM2Key();
            } catch (PKIException e) {
                throw new IllegalStateException("SM2 key generation failure", e);
            }
        });
    }

    /** The RSA key data {public, private} kept at the index, made the first time it is asked for. */
    private byte[][] indexRSAKey(int keyIndex) {
        return rsaKeys.computeIfAbsent(keyIndex, index -> {
            try {
                return newRSAKey(RSA_KEY_BITS);
            } catch (Exception e) {
                throw new IllegalStateException("RSA key generation failure", e);
            }
        });
    }

    private static int signSM2(GMTPrivateKey key, byte[] hash, byte[] signOutput) throws PKIException {
        byte[] signature = BCSoftLib.INSTANCE().signByHash(new Mechanism(Mechanism.SM3_SM2), key, hash);
        System.arraycopy(signature, 0, signOutput, 0, signature.length);
        return SDR_OK;
    }

    private static int verifySM2(GMTPublicKey key, byte[] hash, byte[] signature) throws PKIException {
        if (signature == null || signature.length < 2 * ECC_LENGTH) {
            return SDR_VERIFYERR;
        }
        boolean verified = BCSoftLib.INSTANCE().verifyByHash(new Mechanism(Mechanism.SM3_SM2), key, hash,
                Arrays.copyOf(signature, 2 * ECC_LENGTH));
        return verified ? SDR_OK : SDR_VERIFYERR;
    }

    /** Encrypts into the card ciphertext X | Y | C3 | L | C2 (BCSoftLib gives X | Y | C3 | C2). */
    private static int encryptSM2(GMTPublicKey key, byte[] data, int dataLength, byte[] output) throws PKIException {
        byte[] raw = BCSoftLib.INSTANCE().encrypt(new Mechanism(Mechanism.SM2), key, Arrays.copyOf(data, dataLength));
        int c2Length = raw.length - SM2_CIPHER_HEAD;
        if (output.length < raw.length + 4) {
            return SDR_NOBUFFER;
        }
        System.arraycopy(raw, 0, output, 0, SM2_CIPHER_HEAD);
        putNumber(output, SM2_CIPHER_HEAD, 4, BigInteger.valueOf(c2Length));
        System.arraycopy(raw, SM2_CIPHER_HEAD, output, SM2_CIPHER_HEAD + 4, c2Length);
        return SDR_OK;
    }

    /** Decrypts the card ciphertext X | Y | C3 | L | C2 (BCSoftLib takes X | Y | C3 | C2). */
    private static int decryptSM2(GMTPrivateKey key, byte[] cipher, byte[] output, int[] outputLength) {
        if (cipher == null || cipher.length < SM2_CIPHER_HEAD + 4) {
            return SDR_INARGERR;
        }
        int c2Length = number(cipher, SM2_CIPHER_HEAD, 4).intValue();
        if (c2Length < 0 || c2Length > cipher.length - SM2_CIPHER_HEAD - 4) {
            return SDR_INARGERR;
        }
        byte[] raw = new byte[SM2_CIPHER_HEAD + c2Length];
        System.arraycopy(cipher, 0, raw, 0, SM2_CIPHER_HEAD);
        System.arraycopy(cipher, SM2_CIPHER_HEAD + 4, raw, SM2_CIPHER_HEAD, c2Length);
        byte[] plain;
        try {
            plain = BCSoftLib.INSTANCE().decrypt(new Mechanism(Mechanism.SM2), key, raw);
        } catch (PKIException e) {
            LoggerManager.exceptionLogger.error("JNISDF SM2 decrypt failure", e);
            return SDR_ENCDATAERR;
        }
        if (output.length < plain.length) {
            return SDR_NOBUFFER;
        }
        System.arraycopy(plain, 0, output, 0, plain.length);
        outputLength[0] = plain.length;
        return SDR_OK;
    }

    /** @return {public key data (1028), private key data (2820)} of a new RSA key pair */
    private static byte[][] newRSAKey(int keyBits) throws Exception {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) cfca.sadk.lib.crypto.jni.JNIRSA.RSAGenerateKeyPair(keyBits)
                .getPrivate();
        int bits = key.getModulus().bitLength();
        byte[] publicKeyData = new byte[RSA_PUBLICKEYDATA_LENGTH];
        putNumber(publicKeyData, 0, 4, BigInteger.valueOf(bits));
        putNumber(publicKeyData, 4, RSA_NUMBER_LENGTH, key.getModulus());
        putNumber(publicKeyData, 4 + RSA_NUMBER_LENGTH, RSA_NUMBER_LENGTH, key.getPublicExponent());
        byte[] privateKeyData = Arrays.copyOf(publicKeyData, RSA_PRIVATEKEYDATA_LENGTH);
        int offset = 4 + 2 * RSA_NUMBER_LENGTH;
        putNumber(privateKeyData, offset, RSA_NUMBER_LENGTH, key.getPrivateExponent());
        offset += RSA_NUMBER_LENGTH;
        BigInteger[] crt = { key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient() };
        for (BigInteger number : crt) {
            putNumber(privateKeyData, offset, RSA_PRIME_LENGTH, number);
            offset += RSA_PRIME_LENGTH;
        }
        return new byte[][] { publicKeyData, privateKeyData };
    }

    private static int publicOperation(byte[] keyData, byte[] input, byte[] output, int[] outputSize) {
        if (!JNIRSA.dowithPublicKey(input, keyData, output)) {
            return SDR_PKOPERR;
        }
        outputSize[0] = modulusLength(keyData);
        return SDR_OK;
    }

    private static int privateOperation(byte[] keyData, byte[] input, byte[] output, int[] outputSize) {
        if (!cfca.sadk.lib.crypto.jni.JNIRSA.dowithPrivateKey(input, keyData, output, null)) {
            return SDR_SKOPERR;
        }
        outputSize[0] = modulusLength(keyData);
        return SDR_OK;
    }

    private static int modulusLength(byte[] keyData) {
        return (number(keyData, 0, 4).intValue() + 7) / 8;
    }

    private static void writeECCPublicKey(byte[] keyData, GMTPublicKey key) {
        writeECCPublicKey(keyData, key.getPubX(), key.getPubY());
    }

    private static void writeECCPublicKey(byte[] keyData, BigInteger x, BigInteger y) {
        putNumber(keyData, 0, 4, BigInteger.valueOf(ECC_BITS));
        putNumber(keyData, 4, ECC_LENGTH, x);
        putNumber(keyData, 4 + ECC_LENGTH, ECC_LENGTH, y);
    }

    private static void writeECCPrivateKey(byte[] keyData, BigInteger d) {
        putNumber(keyData, 0, 4, BigInteger.valueOf(ECC_BITS));
        putNumber(keyData, 4, ECC_LENGTH, d);
    }

    /** Reads data[offset..offset + length) as an unsigned big-endian number. */
    private static BigInteger number(byte[] data, int offset, int length) {
        if (data.length < offset + length) {
            throw new IllegalArgumentException("data too short: " + data.length + " < " + (offset + length));
        }
        return new BigInteger(1, Arrays.copyOfRange(data, offset, offset + length));
    }

    /** Writes a non-negative number big-endian, right-aligned, into data[offset..offset + length). */
    private static void putNumber(byte[] data, int offset, int length, BigInteger number) {
        System.arraycopy(BigIntegers.asUnsignedByteArray(length, number), 0, data, offset, length);
    }
}
