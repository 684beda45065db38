/*
 * Connects one reader and one writer thread through a shared WindowController that is both their
 * lock and their shared state. shutdown closes the input source, stops and joins the writer, calls
 * the listener, then interrupts and joins the reader.
 */
package unnamed;

public final class PacketMultiplexer
{
  protected final WindowController lock = new WindowController();

  protected int mtu;
  protected final MultiplexInput input;

  public PacketMultiplexer(PacketInput input, PacketOutput output) {
    this(input, output, 258);
  }
  protected final MultiplexOutput output;

  private PacketMultiplexer(PacketInput input, PacketOutput output, int mtu) {
    this.mtu = 258;
    this.input = new MultiplexInput(this, input);
    this.output = new MultiplexOutput(this, output);
  }

  public final void start() {
    this.input.start();
    this.output.start();
  }

  public final void shutdown(CloseListener listener) {
    this.input.stop();
    this.output.requestStop();
    try {
      this.output.join();
      if (listener != null) listener.onClose();
      this.input.stopAndJoin();
    } catch (Exception exception) {}
  }
}
