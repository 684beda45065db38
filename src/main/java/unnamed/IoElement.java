/*
 * Abstract base for an element that hands out command, payload, suffix and parameter buffers, a
 * text form and indexed results as JsonValue nodes, and reports active, disabled and done states
 * through its subclasses. It also keeps a list of CounterListener objects without duplicates and
 * passes edge events and totals to each of them in the order they were added. The names are fixed
 * at construction, and the index range can be changed afterwards with setRange.
 */
package unnamed;

import java.util.Vector;

public abstract class IoElement {

    public int responseType = 2;
    public CalibrationKey handler;

    protected final String commandName;
    protected int startIndex = 0;
    protected int endIndex = -1;
    private String dialName;
    private Vector listeners;

    public IoElement(String name_, CalibrationKey handler_) {
        commandName = name_;
        handler = handler_;
        listeners = new Vector();
        // A name starting with 'A' gets a dial name in which every 'A' is replaced by 'T', not
        // only the first: "ATDA" becomes "TTDT". The length check keeps charAt from being called
        // on an empty name.
        if (name_.length() > 0 && name_.charAt(0) == 'A') {
            dialName = name_.replace('A', 'T');
        } else {
            dialName = name_;
        }
    }

    public abstract StringBuffer getCommandBuffer();

    public abstract StringBuffer getPayloadBuffer();

    public abstract StringBuffer getSuffixBuffer();

    public abstract StringBuffer getParamBuffer();

    public abstract String getParam(int index_);

    public abstract String getText(int format_);

    public abstract JsonValue getResult(int index_);

    public final String getName() {
        return commandName;
    }

    public final String getDialName() {
        return dialName;
    }

    public abstract void setActive(boolean flag_);

    public abstract boolean isDisabled();

    public abstract boolean isDone();

    /**
     * The default ignores item_ and opens a range starting at arrayIndex_ with endIndex -1;
     * subclasses may override it.
     */
    public void setStart(int arrayIndex_, int item_) {
        setRange(arrayIndex_, -1);
    }

    public final void setRange(int startIndex_, int endIndex_) {
        startIndex = startIndex_;
        endIndex = endIndex_;
    }

    public final void notifyListeners(int polarity_, CounterPosition position_) {
        int count = listeners.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ((CounterListener) listeners.elementAt(i)).onEdge(polarity_, position_);

            }
        }
    }

    public final void notifyValue(double pulsCount_, int pulsWidth_) {
        int count = listeners.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                ((CounterListener) listeners.elementAt(i)).onTotalSet(pulsCount_, pulsWidth_);
            }
        }
    }

    public final void addListener(CounterListener listener_) {
        // contains compares with equals, so a listener equal to one already registered is not
        // added a second time.
        if (!listeners.contains(listener_)) {
            listeners.addElement(listener_);
        }
    }
}
