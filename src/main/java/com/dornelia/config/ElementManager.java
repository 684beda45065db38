package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AtCommand2;
import unnamed.MessageException;
import unnamed.OutputElement;
import unnamed.Utils;

/**
 * Holds every registered element in one list sorted by index, plus a map by name.
 */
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
  public final void register(int uniqueId, AtCommand2 client) {
    ChannelBinding	binding = new ChannelBinding(uniqueId, client);

    // A duplicate name replaces the earlier entry in the name map, but both bindings stay in the
    // list.
    elementsByName.put(client.getName(), client);

    int i; ChannelBinding	fe;
    for (i = 0; i < elements.size(); i++) {
      // Inserts before the first entry with an equal or higher index, so equal ids keep newest
      // first.
      if ((fe = (ChannelBinding)elements.elementAt(i)).index >=
        uniqueId) {
        elements.insertElementAt(binding, i);
        break;
      }
    }

    if (i >= elements.size()) elements.addElement(binding);
  }

  public final AtCommand2 getByName(String name) {
    return (AtCommand2)elementsByName.get(name);
  }

  /**
	 * Finds the binding of the output element with the given name.
	 */
  public final ChannelBinding findByName(String name) {

    for (Enumeration e = elements.elements(); e.hasMoreElements();) {
      ChannelBinding	fe =
        (ChannelBinding)e.nextElement();

      // Only output elements are matched; the match ignores case.
      if (fe.handler instanceof OutputElement)
      {
        OutputElement	oe = (OutputElement)fe.handler;

        if (oe.config.name.equalsIgnoreCase(name))
          return fe;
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
      ChannelBinding	fe =
        (ChannelBinding)e.nextElement();

      AtCommand2 client = fe.handler;

      // Stops at the first match; with duplicate indexes only one element changes.
      if (fe.index == index) {
        client.setActive(enabled);

        found = true;
        break;
      }
    }

    if (found == false) {
      String	message = prefix + index +" doesn't exists";
      Utils.log("@ElementsManager",
        "endis "+ message);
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
