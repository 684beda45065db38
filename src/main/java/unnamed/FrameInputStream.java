/*
 * Queues incoming packets as whole frames for blocking readers. The owning pipe calls put to store
 * each packet as one frame in a FramedRingBuffer. Read calls take one frame at a time and wait on
 * the buffer's monitor while it is empty. The ring buffer is the single lock and condition for
 * every method, so put's notifyAll wakes readers, and close wakes them to fail with an
 * IOException. Packets arriving after close are dropped.
 */
package unnamed;

import java.io.IOException;

public final class FrameInputStream
  extends PacketInput
{
  private FramedRingBuffer fifo;
  private boolean closed = false;

  public FrameInputStream(PacketPipe peer, int size) {
    this.fifo = new FramedRingBuffer(1, size);
  }

  public final int read(byte[] buffer, int offset, int length) throws IOException {
    synchronized (this.fifo) {
      int frameSize;
      while (!this.closed) {
        // A zero return means empty, so the reader waits.
        if ((frameSize = this.fifo.readFrame(buffer, offset, length)) > 0)
          return frameSize;
        // A negative result is an error from the ring buffer and is thrown rather than waited on.
        if (frameSize < 0) throw new ArrayStoreException("fifo.tryGet result: " + frameSize);
        try {
          this.fifo.wait();
        } catch (InterruptedException e) {
          // An interrupted wait becomes an IOException, which ends the blocked read.
          throw new IOException(e.toString());
        }
      }
      throw new IOException("FrameInputStream closed");
    }
  }

  public final boolean read(Packet[] vector) throws IOException {
    synchronized (this.fifo) {
      int expectedTime;
      while (!this.closed) {
        // A vectored read fills the packets from one frame; only a positive result counts as
        // success.
        if ((expectedTime = this.fifo.readFrameVectored(vector)) > 0)
          return true;
        if (expectedTime < 0) throw new ArrayStoreException("fifo.tryGet result: " + expectedTime);
        try {
          this.fifo.wait();
        } catch (InterruptedException e) {
          throw new IOException(e.toString());
        }
      }
      throw new IOException("FrameInputStream closed");
    }
  }

  public final void close() {
    synchronized (this.fifo) {
      this.closed = true;
      this.fifo.notifyAll();
    }
  }

  protected final void put(Packet packet) {
    synchronized (this.fifo) {
      if (this.closed)
        return;
      try {
        // If the frame does not fit (result zero) or the buffer throws, the packet is silently
        // dropped. Readers are woken only when a frame was stored.
        if (this.fifo.writeFrame(packet.getData(), 0, packet.getCount()) > 0)
          this.fifo.notifyAll();
      } catch (Exception exception) {}
    }
  }
}
