/*
 * Stand-in for the JNI library's cryptokit.jni.JNIInit: the native library initialises OpenSSL
 * before its first use; in pure Java there is nothing to initialise.
 */
package cryptokit.jni;

public final class JNIInit {

    private JNIInit() {
    }

    /**
     * Initialises OpenSSL in the native library; a no-op here.
     */
    public static void initOpenSSL() {
    }
}
