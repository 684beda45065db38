/*
 * Keeps one list of registered I/O elements from every manager, sorted by index, together with a
 * map by element name. The managers call register during their phase B; phase A here empties both
 * collections, so each configuration change starts from empty lists that the managers refill.
 * getByName is an exact map lookup, findByName scans the output elements ignoring case, and
 * setEnabled toggles the first element whose index matches.
 */
package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.IoElement;
import unnamed.MessageException;
import unnamed.OutputElement;
import unnamed.Utils;

public final class ElementManager implements ConfigListener {

  public Vector		elements;

  public Hashtable	elementsByName;

  private static ElementManager instance = null;

  /**
	 * Gets the singleton instance
	 */
  public static ElementManager getInstance() {
    if (instance == null) {
      instance = new ElementManager();
      DeviceConfig.registerListener(instance);
    }

    return instance;
  }

  /**
	 * Constructor
	 */
  public ElementManager() {
    elements		= new Vector();

    elementsByName	= new Hashtable();
  }


  /**
	 * Registers an element, keeping the list sorted by index.
	 */
  public final void register(int uniqueId, IoElement element) {
    ChannelBinding	binding = new ChannelBinding(uniqueId, element);

    // A later element with the same name replaces the earlier one in the map, while both remain in
    // the list.
    elementsByName.put(element.getName(), element);

    int i;
    // Inserts before the first binding whose index is equal or larger, so a new equal id goes
    // ahead of existing ones: adding 3 to [1, 3, 5] gives [1, 3(new), 3, 5].
    for (i = 0; i < elements.size(); i++) {
      if (((ChannelBinding)elements.elementAt(i)).index >=
        uniqueId) {
        elements.insertElementAt(binding, i);
        break;
      }
    }

    // No larger or equal index was found, so the binding goes to the end; an empty list also takes
    // this path.
    if (i >= elements.size()) elements.addElement(binding);
  }

  public final IoElement getByName(String name) {
    return (IoElement)elementsByName.get(name);
  }

  /**
	 * Finds the binding of the output element with the given name.
	 */
  public final ChannelBinding findByName(String name) {

    for (Enumeration e = elements.elements(); e.hasMoreElements();) {
      ChannelBinding	binding =
        (ChannelBinding)e.nextElement();

      // Only output elements are considered and names are compared ignoring case, unlike
      // getByName, which matches any element exactly.
      if (binding.handler instanceof OutputElement)
      {
        OutputElement	output = (OutputElement)binding.handler;

        if (output.config.name.equalsIgnoreCase(name))
          return binding;
      }
    }
    return null;
  }

  /**
	 * Enables or disables an element by its index.
	 */
  public final void setEnabled(String prefix, int index, boolean enabled) throws MessageException {
    boolean	found = false;

    for (Enumeration e = elements.elements(); e.hasMoreElements();) {
      ChannelBinding	binding =
        (ChannelBinding)e.nextElement();

      IoElement element = binding.handler;

      // With duplicate indices only the first binding in sorted order is switched.
      if (binding.index == index) {
        element.setActive(enabled);

        found = true;
        break;
      }
    }

    if (found == false) {
      String	message = prefix + index +" doesn't exists";
      Utils.log("@ElementsManager",
        "endis "+ message);
      // The exception is thrown after logging, for example "X7 doesn't exists" with prefix "X".
      throw new MessageException(message);
    }
  }


  /**
	 * ConfigListener
	 */
  public final void onConfigChangedPhaseA() {
    elements.removeAllElements();
    elementsByName.clear();
  }

  /**
	 * ConfigListener
	 */
  public final void onConfigChangedPhaseB() {
  }

  /**
	 * ConfigListener
	 */
  public final void onConfigChangedPhaseC() {
  }
}
