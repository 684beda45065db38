package unnamed;

import com.dornelia.config.DeviceConfig;

import java.util.Vector;

/**
 * <p/>
 * State of String parsing process
 */
public final class ParseState {

  public Vector parts;
  public String token;
  public int index;
  public int mode;
  public AtCommand2 lastError;
  public String status;
  public boolean flagged;
  public String buffer;
  public int count;
  public boolean complete;
  private int startIndex;

  /**
   *
   * @param startIndex int
   */
  public ParseState(final int startIndex)
  {
    this.startIndex = startIndex;
    // Mode is 1 when device flag bit 0x40 is clear, and 0 when it is set.
    this.mode = (DeviceConfig.general.flags & 0x40) == 0 ? 1 : 0;
    this.flagged = false;
    this.buffer = "";
    this.complete = false;
    // reset restores only index, status and lastError; the other fields keep their values.
    reset();
  }

  /**
   *
   */
  public final void reset()
  {
    // Restarts from the index given at construction.
    index = startIndex;
    status = "Y";
    lastError = null;
  }

}
