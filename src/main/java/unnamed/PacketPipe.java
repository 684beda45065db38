/*
 * Combines a FrameInputStream and a FrameOutputStream into one endpoint. process stores an
 * incoming packet for readers of getInput, and tryProcess takes the next frame written to
 * getOutput. onDetached closes both streams, which wakes any blocked readers and writers.
 */
package unnamed;

public final class PacketPipe
  extends PipeBase
{
  private FrameInputStream input;
  private FrameOutputStream output;

  public PacketPipe() {
    this(1024, 1024);
  }

  private PacketPipe(int inBufferSize, int outputBufferSize) {
    this.input = new FrameInputStream(this, 1024);
    this.output = new FrameOutputStream(this, 1024);
  }

  public final PacketInput getInput() {
    return this.input;
  }

  public final PacketOutput getOutput() {
    return this.output;
  }

  protected final void onDetached() {
    try { this.input.close(); } catch (Exception exception) {}
    try {
      this.output.close();
    } catch (Exception exception) {}
  }

  protected final void process(Packet packet) {
    this.input.put(packet);
  }

  protected final boolean tryProcess(Packet packet) {
    return this.output.offer(packet);
  }
}
