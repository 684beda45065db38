/*
 * Runs a reader thread that reads frames from a PacketInput as a 2-byte header plus a payload of
 * up to mtu - 2 bytes. It decodes each header and passes it with the payload to the multiplexer's
 * WindowController, holding that controller's lock. After each accepted frame it calls the output
 * side's sendNextPacket. When the source reports end of input or anything throws, it closes the
 * source and asks the output thread to stop.
 */
package unnamed;

public final class MultiplexInput
  implements Runnable
{
  private final PacketMultiplexer mux;
  private PacketInput source;
  private Thread thread;
  private PacketHeader header;
  private byte[] headerBuf;
  private byte[] payload;
  private Packet headerPacket;
  private Packet payloadPacket;
  private Packet[] packets;

  public MultiplexInput(PacketMultiplexer mux, PacketInput source) {
    this.mux = mux;

    this.header = new PacketHeader();
    this.headerBuf = new byte[2];
    this.headerPacket = new Packet();
    this.payloadPacket = new Packet();
    this.packets = new Packet[2];

    this.thread = new Thread(this, "PacketMultiplexer.Input");
    this.source = source;
    // The header takes 2 of the mtu bytes, so with the mtu of 258 the payload buffer is 256 bytes.
    this.payload = new byte[mux.mtu - 2];
  }

  public final void start() {
    this.thread.start();
  }

  public final void stop() {
    closeSource();
  }

  /**
   * Interrupts the reader so a blocking read ends, then waits for the thread to finish; any
   * failure is ignored.
   */
  public final void stopAndJoin() {
    try {
      Thread worker = this.thread;
      worker.interrupt();
      this.thread.join();
    } catch (Exception exception) {}
  }

  /**
   * Both the reader thread and the output thread call this, hence the synchronization. Nulling
   * source makes a second call a no-op.
   */
  public final synchronized void closeSource() {
    try {
      if (this.source != null) { this.source.close(); this.source = null; }

    } catch (Exception exception) {}
  }

  public final void run() {
    try {
      while (true) {
        // Both packets are re-pointed at the fixed buffers each round, because setData also resets
        // their length to zero.
        this.headerPacket.setData(this.headerBuf);
        this.packets[0] = this.headerPacket;
        this.payloadPacket.setData(this.payload);
        this.packets[1] = this.payloadPacket;
        if (!this.source.read(this.packets)) {
          break;
        }
        // Frames whose header part is not exactly 2 bytes are skipped.
        if (this.packets[0].getLength() == 2) {
          this.header.head = this.headerBuf[0];
          this.header.flags = this.headerBuf[1];
          synchronized (this.mux.lock) {
            this.mux.lock.receive(this.header, this.packets[1]);
          }
          // Called outside the controller lock, because sendNextPacket takes that lock itself.
          this.mux.output.sendNextPacket();
        }
      }
    } catch (Exception e) {}

    closeSource(); this.mux.output.requestStop();
  }
}
