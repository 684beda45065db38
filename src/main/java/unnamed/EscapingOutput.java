/*
 * Writes each call as one escaped frame through a StuffingEncoder and an OutputStream. Every write
 * follows the same order: check the payload size against the 258-byte limit, call startFrame, feed
 * the bytes, then finish. The encoder writes into a fixed 256-byte array, and that array is
 * emptied into the stream whenever it fills. A vectored write validates all packets before the
 * frame starts, so a rejected vector emits nothing. flush and close pass straight through to the
 * stream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EscapingOutput
  extends PacketOutput
{
  private StuffingEncoder encoder;
  private int maxLength;
  private OutputStream out;

  public EscapingOutput(OutputStream out, CrcUpdater crcUpdater, long initialCrcValue) {
    this(out, new StuffingEncoder(crcUpdater, initialCrcValue), 258);
  }

  private EscapingOutput(OutputStream out, StuffingEncoder encoder, int inBufferSize) {
    encoder.setOutput(new byte[256]);
    this.encoder = encoder;
    this.maxLength = 258;
    this.out = out;
  }

  public final void write(byte[] buffer, int offset, int length) throws IOException {
    // The size is checked before startFrame, so an oversized write leaves the encoder and stream
    // untouched.
    if (length > this.maxLength) throw new IndexOutOfBoundsException();
    if (!this.encoder.startFrame()) throw new IOException("A4a3a2Escaper.begin");
    writeBuffered(buffer, offset, length);
    finish();
  }

  public final void write(Packet[] vector) throws IOException {
    int vectorLength = 0;
    for (Packet packet : vector) {
      if (packet != null) {
        int count = packet.getLength();
        vectorLength += count;
        // Each count and the running sum are checked; vectorLength < 0 catches int overflow from
        // summing. For example, packets of 200 and 100 bytes give 300 > 258 and throw before any
        // frame is started.
        if (count < 0 || count > this.maxLength || vectorLength < 0 || vectorLength > this.maxLength) {
          throw new IndexOutOfBoundsException();
        }
      }
    }

    if (!this.encoder.startFrame()) throw new IOException("A4a3a2Escaper.begin");
    for (Packet packet : vector) {
      if (packet != null) writeBuffered(packet.getData(), 0, packet.getLength());
    }
    finish();
  }

  public final void flush() throws IOException {
    this.out.flush();
  }

  public final void close() throws IOException {
    this.out.close();
  }

  // Feeds the bytes to the encoder, writing out its buffer each time it fills up.
  private void writeBuffered(byte[] buffer, int offset, int length) throws IOException {
    // Makes sure at least two bytes of encoder space are free before encoding begins.
    if (this.encoder.getRemaining() < 2) {
      this.out.write(this.encoder.getOutput(), 0, this.encoder.getPosition());
      this.encoder.reset();
    }
    // encoder.write returns how many input bytes it consumed. On a partial count, the buffer is
    // written out and reset, and the rest of the input is retried. A count of zero would make no
    // progress and a count above the request would overrun, so both are errors.
    int written; while ((written = this.encoder.write(buffer, offset, length)) != length) {
      if (written <= 0 || written > length) throw new IOException("A4a3a2Escaper.add");
      this.out.write(this.encoder.getOutput(), 0, this.encoder.getPosition());
      this.encoder.reset();
      offset += written;
      length -= written;
    }
  }

  private void finish() throws IOException {
    // If finish reports false, the buffer is written out and reset, and finish is tried once more
    // on the empty buffer. A second failure is an error.
    if (!this.encoder.finish()) {
      this.out.write(this.encoder.getOutput(), 0, this.encoder.getPosition());
      this.encoder.reset();
      if (!this.encoder.finish()) throw new IOException("A4a3a2Escaper.end");
    }
    this.out.write(this.encoder.getOutput(), 0, this.encoder.getPosition());
  }
}
