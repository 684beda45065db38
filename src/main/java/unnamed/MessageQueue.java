package unnamed;

import java.util.Vector;

/**
 * A first-in first-out queue between threads: put never blocks, take waits for an element.
 */
public final class MessageQueue {

	private final Vector items = new Vector();

	public MessageQueue() {
	}

	/** Appends the object and wakes one waiting taker. */
	public synchronized void put(Object o) {
		items.addElement(o);
		// One put adds one element, so waking one taker is enough.
		notify();
	}

	/** Removes and returns the oldest object, waiting until there is one. */
	public synchronized Object take() throws InterruptedException {
		// A loop, not an if, as a woken taker can find the element already taken or wake
		// spuriously.
		while (items.isEmpty()) {
			wait();
		}
		Object o = items.elementAt(0);
		items.removeElementAt(0);
		return o;
	}

	public synchronized int size() {
		return items.size();
	}
}
