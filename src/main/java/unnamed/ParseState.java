package unnamed;

import com.dornelia.config.DeviceConfig;

import java.util.Vector;

/**
 * <p/>
 * State of String parsing process
 */
public final class ParseState {

  public Vector parts;
  public String sender;
  public int index;
  public int mode;
  public IoElement selectedElement;
  public String elementType;
  public boolean noMaster;
  public String buffer;
  public int cursor;
  public boolean noBack;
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
    this.noMaster = false;
    this.buffer = "";
    this.noBack = false;
    // reset restores only index, elementType and selectedElement; the other fields keep their values.
    reset();
  }

  /**
   *
   */
  public final void reset()
  {
    // Restarts from the index given at construction.
    index = startIndex;
    elementType = "Y";
    selectedElement = null;
  }

}
