/*
 * Stand-in for the SADK's cfca.sadk.system.FileHelper: reads a stream to its end.
 */
package cfca.sadk.system;

import cfca.sadk.algorithm.common.PKIException;

import java.io.IOException;
import java.io.InputStream;

public final class FileHelper {

    private FileHelper() {
    }

    public static byte[] read(InputStream in) throws PKIException {
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new PKIException("FileHelper read failure", e);
        }
    }
}
