/*
 * Carries one transaction's reply: the byte array and how many leading bytes of it are valid.
 */
package unnamed;

public final class Response {
    public byte[] data;
    public int length;
}
