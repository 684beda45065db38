/*
 * A reusable view of a byte array plus a count of valid bytes. The multiplexer re-points the same
 * Packet objects at fixed buffers rather than allocating one per frame.
 */
package unnamed;

public final class Packet
{
  private byte[] data;
  private int length;

  public Packet() {
    this(null, 0);
  }

  public Packet(int size) {
    this(new byte[258], 0);
  }

  private Packet(byte[] data, int length) {
    this.data = data;
    this.length = 0;
  }

  /**
   * Resets the length to zero, so a length has to be set after data is filled in.
   */
  public final void setData(byte[] data) {
    this.data = data;
    this.length = 0;
  }

  public final void setDataWithLength(byte[] data, int length) {
    this.data = data;
    this.length = length;
  }

  public final byte[] getData() {
    return this.data;
  }

  /**
   * Capacity is the array size, as opposed to getLength, which is the number of valid bytes.
   */
  public final int getCapacity() {
    return this.data.length;
  }

  public final int getLength() {
    return this.length;
  }

  public final void setLength(int length) {
    this.length = length;
  }

  public final int getCount() {
    return this.length;
  }

  /**
   * Copies the valid bytes to the start of the target and returns their count; throws when they do
   * not fit.
   */
  public final int copyTo(byte[] inBuffer) {
    int count = this.length;
    if (count > inBuffer.length)
      throw new ArrayStoreException("length > outBuffer.length");
    System.arraycopy(this.data, 0, inBuffer, 0, count);
    return count;
  }
}
