/*
 * Base for packet sources. read(Packet) reads into the packet's whole array and sets the length on
 * a positive count, returning true. It returns false on -1 and throws on any other count,
 * including zero.
 */
package unnamed;

import java.io.IOException;

public abstract class PacketInput
{
  public abstract int read(byte[] buffer, int offset, int length) throws IOException;

  public final boolean read(Packet packet) throws IOException {
    byte[] data = packet.getData();
    int count = read(data, 0, data.length);
    if (count > 0) {
      packet.setLength(count);
      return true;
    }  if (count == -1) return false;
    throw new IOException("read result: " + count);
  }

  public abstract boolean read(Packet[] vector) throws IOException;

  public abstract void close() throws IOException;
}
