/*
 * Keeps one shared map of ChannelEntry objects keyed by pointId, rebuilt from
 * DeviceConfig.contactsB in phase B, with each entry also registered with ElementManager. Phases A
 * and C do nothing. The static getName and getValueText return "?" for an unknown index, and
 * setValue throws MessageException instead.
 */
package com.dornelia.config;

import java.util.Hashtable;
import java.util.Vector;

import unnamed.CalibrationKey;
import unnamed.ChannelEntry;
import unnamed.MessageException;
import unnamed.SimplePoint;

public final class ValueRegistry
    implements ConfigListener
{
    public Hashtable values;

    private static ValueRegistry instance = null;

    /**
     * The constructor only builds empty maps; registration for configuration changes happens in
     * getInstance.
     */
    public ValueRegistry()
    {
        new Hashtable();
        values = new Hashtable();
    }

    public static ValueRegistry getInstance()
    {
        if (instance == null) {
            instance = new ValueRegistry();
            DeviceConfig.registerListener(instance);
        }
        return instance;
    }

    public static String getName(int index)
    {
        ChannelEntry e = (ChannelEntry) instance.values.get(new Integer(index));
        if (e == null) return "?";
        return e.config.name;
    }

    public static String getValueText(int index)
    {
        ChannelEntry e = (ChannelEntry) instance.values.get(new Integer(index));
        if (e == null) return "?";
        return e.formatValue(false).toString();
    }

    public void onConfigChangedPhaseA()
    {
    }

    public void onConfigChangedPhaseB()
    {
        Hashtable valuesByKey = new Hashtable();
        // A local map is filled and swapped in at the end, so lookups see the old set until the
        // new one is complete.
        Hashtable values = new Hashtable();

        //Load value registers
        for (int i = 0; i < DeviceConfig.contactsB.size(); i++) {

            ChannelEntry metaEntry = new ChannelEntry((SimplePoint)
                DeviceConfig.contactsB.elementAt(i));

            //Find key and create lists
            CalibrationKey key = metaEntry.config.source;
            // The groups by source key are local to this method and are not kept.
            Vector group = (Vector) valuesByKey.get(metaEntry.config.source);
            if (group == null) {
                group = new Vector();
                valuesByKey.put(key, group);
            }

            //Register with key and uid and index
            group.addElement(metaEntry);
            // If two points share a pointId, the later entry replaces the earlier one.
            values.put(new Integer(metaEntry.config.pointId), metaEntry);

            //Register with element manager
            ElementManager.getInstance().
                register(metaEntry.config.pointId, metaEntry);
        }

        this.values = values;
    }

    public void onConfigChangedPhaseC()
    {
    }

    /**
     * Writes through to the entry found by pointId. An unknown index throws with a message such as
     * "Index B7 not found.".
     */
    public void setValue(int index, float value)
        throws MessageException
    {
        ChannelEntry e = (ChannelEntry) values.get(new Integer(index));
        if (e == null)
            throw new MessageException("Index B" + index + " not found.");
        e.setValue(value);
    }
}
