/*
 * Runs a writer thread that asks the multiplexer's WindowController to fill a header and payload,
 * then writes them to the sink as a 2-packet vector. When nothing is ready, the thread sleeps on
 * its own Thread object for up to 25 ms; onDrained or requestStop can wake it sooner. The input
 * thread also calls sendNextPacket, so that method is synchronized on this object. A stop request
 * only takes effect once nothing is left to send. On stop or any exception, the thread closes the
 * input's source, then flushes and closes the sink.
 */
package unnamed;

import java.io.IOException;

public final class MultiplexOutput
  implements WindowListener, Runnable
{
  private final PacketMultiplexer mux;
  private PacketOutput sink;
  private Thread thread;
  private PacketHeader header;
  private byte[] headerBuf;
  private byte[] payload;
  private Packet headerPacket;
  private Packet payloadPacket;
  private Packet[] packets;
  private boolean wakePending;
  private boolean stopRequested;
  private boolean reserved;
  private boolean exitFlag;
  public boolean ackPending;
  private AckTimers timers;

  public MultiplexOutput(PacketMultiplexer mux, PacketOutput sink) {
    this.ackPending = false;
    this.wakePending = false;
    this.stopRequested = false;
    this.reserved = false;
    this.exitFlag = false;

    this.mux = mux;

    this.header = new PacketHeader();
    this.headerBuf = new byte[2];
    this.headerPacket = new Packet();
    this.payloadPacket = new Packet();
    this.packets = new Packet[2];

    this.timers = new AckTimers(this);
    this.thread = new Thread(this, "PacketMultiplexer.Output");
    this.sink = sink;
    this.payload = new byte[mux.mtu - 2];
    mux.lock.setListener(this);
  }

  public final void start() {
    this.thread.start();
  }

  public final void requestStop() {
    // The thread object is the same monitor run waits on, so notify reaches the sleeping writer.
    synchronized (this.thread) {
      this.stopRequested = true;
      this.thread.notify();
    }
  }

  public final void join() {
    try {
      this.thread.join();
    } catch (Exception exception) {}
  } private synchronized void closeSink() { try { if (this.sink != null) { this.sink.flush(); this.sink.close(); this.sink = null; }
     }

    catch (Exception exception) {}
  }

  public final synchronized boolean sendNextPacket() throws IOException {
    // A null sink means the writer has already shut down, so nothing is sent.
    if (this.sink == null) return false;

    this.payloadPacket.setData(this.payload);
    synchronized (this.mux.lock) {
      // fill's fourth argument is false while ackPending is set.
      if (!this.mux.lock.fill(this.header, this.payloadPacket, true, !this.ackPending)) {
        return false;
      }
    }

    // Header types 1 and 2 set ackPending; any other type leaves it as it was.
    switch (this.header.getType()) {

      default:
        break;

      case 1:
      case 2:
        this.ackPending = true;
        break;
    }

    this.headerBuf[0] = this.header.head;
    this.headerBuf[1] = this.header.flags;

    // Only the header packet gets an explicit length here. The payload length is whatever fill set
    // after setData reset it to zero.
    this.headerPacket.setDataWithLength(this.headerBuf, 2);
    this.packets[0] = this.headerPacket;
    this.packets[1] = this.payloadPacket;
    this.sink.write(this.packets);

    return true;
  }

  // Sends while there is something to send, otherwise waits up to 25 ms for a wake-up or a stop request.
  public final void run() {
    try {
      while (true) {
        if (!sendNextPacket()) {
          synchronized (this.thread) {
            if (this.stopRequested) break;
            // If a wake-up arrived while the thread was sending, wakePending skips the wait so it
            // is not lost. Otherwise the timed wait means fill is retried at least every 25 ms.
            if (!this.wakePending) { this.thread.wait(25L);
              if (this.stopRequested)
                break;  }
            this.wakePending = false;
          }
        }
      }
    }
    catch (Exception e) {}

    // Closes the reader's source too, so the input side stops as well. closeSink then nulls the
    // sink, so later sendNextPacket calls return false.
    this.mux.input.closeSource(); closeSink();
  }

  /**
   * wakePending is set before notify, so a wake-up that comes while the writer is busy is kept for
   * its next idle check.
   */
  public final void onDrained() {
    synchronized (this.thread) {
      this.wakePending = true;
      this.thread.notify();
    }
  }
}
