/*
 * Stand-in for the SADK's cfca.sadk.algorithm.common.GenKeyAttribute: the key pair attributes that
 * ride in Mechanism.getParam() when a key pair is generated.
 */
package cfca.sadk.algorithm.common;

public class GenKeyAttribute {

    /** true: the key pair is handed out; false: it is kept in the crypto card at keyNum */
    public boolean isExport;

    /** index of the key in the crypto card */
    public int keyNum;

    /** usage of the key in the crypto card (signature or encryption key) */
    public int keyUsage;
}
