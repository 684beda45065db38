/*
 * Holds a received frame; only data[0..length) belongs to it.
 */
package unnamed;

public final class RawResponse {
    public int length;
    public byte[] data;
}
