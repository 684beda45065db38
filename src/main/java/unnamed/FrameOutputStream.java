/*
 * Outgoing side of a PacketPipe. Writers queue whole frames in a FramedRingBuffer, blocking while
 * it is full, and then call the pipe's isIdle, which calls enqueue under the controller's lock.
 * The consumer pulls frames through offer, which wakes blocked writers and flush waiters and calls
 * pipe.enqueue again while frames remain. The ring buffer is the monitor for every wait and
 * notify, and close wakes all waiters.
 */
package unnamed;

import java.io.IOException;

public final class FrameOutputStream
  extends PacketOutput
{
  private final PacketPipe pipe;
  private boolean closed;
  private FramedRingBuffer fifo;

  public FrameOutputStream(PacketPipe peer, int size) {
    this.pipe = peer;
    this.closed = false;
    this.fifo = new FramedRingBuffer(1, size);
  }

  public final void write(byte[] buffer, int offset, int length) throws IOException {
    synchronized (this.fifo) {
      int i;
      while (!this.closed) {
        // A zero result means no room, so the writer waits for offer to remove a frame; a negative
        // result is thrown.
        if ((i = this.fifo.writeFrame(buffer, offset, length)) > 0)
          break;  if (i < 0) throw new ArrayStoreException("fifo.tryPut result: " + i);
        try {
          this.fifo.wait();
        } catch (InterruptedException e) {
          throw new IOException(e.toString());
        }
      }

      // The fifo lock is held except while waiting, so closed can only be true here when the frame
      // was never stored.
      if (this.closed) throw new IOException("FrameOutputStream closed");
    }

    // This is called after the fifo lock is released, so this method never holds the fifo and
    // controller locks at once.
    this.pipe.isIdle();
  }

  public final void write(Packet[] vector) throws IOException {
    synchronized (this.fifo) {
      int i;
      while (!this.closed) {
        if ((i = this.fifo.writeFrameVectored(vector)) > 0)
          break;  if (i < 0) throw new ArrayStoreException("fifo.tryPut result: " + i);
        try {
          this.fifo.wait();
        } catch (InterruptedException e) {
          throw new IOException(e.toString());
        }
      }

      if (this.closed) throw new IOException("FrameOutputStream closed");
    }

    this.pipe.isIdle();
  }

  // Waits until all queued frames have been taken, or until the stream is closed.
  public final void flush() throws IOException {
    synchronized (this.fifo) {
      while (!this.closed) {
        // Returns once offer has taken every queued frame. After close it returns without waiting,
        // even if frames remain.
        if (this.fifo.getFrameCount() <= 0) return;
        try {
          this.fifo.wait();
        } catch (InterruptedException e) {
          throw new IOException(e.toString());
        }
      }
      return;
    }
  }

  public final void close() {
    synchronized (this.fifo) {
      this.closed = true;
      this.fifo.notifyAll();
    }
  }

  /**
   * Copies the next frame into the packet's array and sets its length. Returns false when the
   * stream is closed or no frame is queued.
   */
  protected final boolean offer(Packet packet) {
    int count;
    synchronized (this.fifo) {
      if (this.closed) return false;
      byte[] data = packet.getData();
      // Removing a frame frees room, so blocked writers and flush waiters are woken.
      if ((count = this.fifo.readFrame(data, 0, data.length)) > 0)
        this.fifo.notifyAll();
    }
    if (count > 0) {
      packet.setLength(count);
      // When frames remain after this one, pipe.enqueue is called again; this check runs outside
      // the fifo lock.
      if (this.fifo.getFrameCount() > 0) this.pipe.enqueue();
      return true;
    }
    return false;
  }
}
