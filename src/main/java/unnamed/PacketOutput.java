/*
 * Base for packet sinks. write(Packet) sends only the packet's valid bytes, starting at offset
 * zero, through the byte-level write.
 */
package unnamed;

import java.io.IOException;

public abstract class PacketOutput {
  public final void write(Packet packet) throws IOException {
    write(packet.getData(), 0, packet.getCount());
  }

  public abstract void write(byte[] buffer, int offset, int length) throws IOException;

  public abstract void write(Packet[] vector) throws IOException;

  public abstract void flush() throws IOException;

  public abstract void close() throws IOException;
}
