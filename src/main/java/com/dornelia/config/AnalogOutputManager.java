/*
 * Builds the output elements from DeviceConfig.contactsY whenever the configuration changes and
 * routes commands to them. Phase B creates one OutputElement per PulsePoint, groups them by source
 * CalibrationKey so setState can reach every element sharing a source, maps them by pointId for
 * the index-based commands, and registers each with ElementManager. Phase C then looks up each
 * element's regulating AnalogInput in ChannelManager's channel table and attaches it. Index-based
 * commands resolve through getElement, and the static name and value helpers read the singleton
 * that getInstance creates.
 */
package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.AnalogInput;
import unnamed.CalibrationKey;
import unnamed.MessageException;
import unnamed.OutputElement;
import unnamed.PulsePoint;

public final class AnalogOutputManager implements ConfigListener
{

  public static final CalibrationKey	ANALOG_2	= new CalibrationKey(3, 0, 1, 2);
  public static final CalibrationKey	ANALOG_3	= new CalibrationKey(3, 0, 1, 3);
  public static final CalibrationKey	ANALOG_4	= new CalibrationKey(3, 0, 1, 4);
  public static final CalibrationKey	ANALOG_5	= new CalibrationKey(3, 0, 1, 5);
  public static final CalibrationKey	ANALOG_6	= new CalibrationKey(3, 0, 1, 6);
  public static final CalibrationKey	ANALOG_7	= new CalibrationKey(3, 0, 1, 7);

  /**
   * Maps Integer pointId to OutputElement; the whole table is replaced in phase B rather than
   * edited.
   */
  public Hashtable elementsByIndex	= new Hashtable();
  /**
   * Maps a source CalibrationKey to a Vector of OutputElements, since several points may share one
   * source.
   */
  private Hashtable elementsByKey	= new Hashtable();

  private static AnalogOutputManager instance = null;

  /**
   * Handed to each OutputElement at construction, so setTimer must run before phase B for the
   * elements to get a timer.
   */
  private Timer	timer;

  /**
   * Look up an element by index and return its current value.
   */
  public static String getValueString( int index )
  {
    // Reads the static instance directly, so getInstance must already have created it.
    OutputElement element =
        (OutputElement)instance.elementsByIndex.get( new Integer( index));

    if ( element == null ) return "?";

    return element.formatStatus( false).toString();
  }

  public AnalogOutputManager()
  {

  }


  public static String getName( int index )
  {
    OutputElement element = (OutputElement)
        instance.elementsByIndex.get( new Integer( index));

    if ( element == null ) return "?";

    return element.config.name;
  }

  public static AnalogOutputManager getInstance()
  {
    // Creation also registers the manager with DeviceConfig, so its phase methods run on every
    // configuration change.
    if ( instance == null )
    {
      instance = new AnalogOutputManager();
      DeviceConfig.registerListener(instance);
    }

    return instance;
  }

  final void setTimer(Timer timer)
  {
    this.timer = timer;
  }

  public final void onConfigChangedPhaseA()
  {

  }

  public final void onConfigChangedPhaseB()
  {
    // Filled locally and assigned to the fields only after the loop, so the fields are never seen
    // half-built while elements are created.
    Hashtable	elementsByKey = new Hashtable();
    Hashtable	elementsByIndex = new Hashtable();

    OutputElement	element;
    for ( int i = 0; i < DeviceConfig.contactsY.size(); i++ )
    {
      element = new OutputElement( (PulsePoint)DeviceConfig.contactsY.elementAt( i ), this.timer );


      CalibrationKey key = element.config.source;
      Vector v;

      if ((v = (Vector)elementsByKey.get(element.config.source)) == null)
      {
        v = new Vector();
        elementsByKey.put(key, v);
      }

      // If two points share a pointId, both stay in the key vector, but the later one replaces the
      // earlier one in the index table.
      v.addElement(element);
      elementsByIndex.put(
          new Integer(element.config.pointId), element);

      // ElementManager empties its lists in its own phase A, so this registration refills them for
      // the new configuration.
      ElementManager.getInstance().register(
          element.config.pointId, element);
    }


    this.elementsByKey = elementsByKey;
    this.elementsByIndex = elementsByIndex;
  }

  public final void onConfigChangedPhaseC()
  {
    for ( Enumeration e = elementsByIndex.elements(); e.hasMoreElements(); )
    {
      OutputElement element = (OutputElement)e.nextElement();

      // A negative regTIndex means no regulator, and the element's regulator is then left
      // untouched.
      if( element.config.regTIndex >= 0 )
      {
        // Cleared first, so an index with no matching channel leaves the element unregulated
        // instead of keeping a stale input.
        element.regulator = null;
        AnalogInput analogInput =
          (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(
              new Integer( element.config.regTIndex ));
        if( analogInput != null )
        {
          element.regulator = analogInput;
          // The element listens to its input so that the input's changes reach it.
          element.regulator.addListener( element );
        }
      }
    }
  }

  public final void setState(CalibrationKey key, boolean value)
  {
    Vector v;

    // A key with no elements is ignored silently.
    if( (v = (Vector)elementsByKey.get( key )) == null ) return;

    for( Enumeration e = v.elements(); e.hasMoreElements(); )
    {
      ((OutputElement)e.nextElement()).updateInput( value );
    }
  }

  public final OutputElement getElement(int index) throws MessageException
  {
    OutputElement element;

    if( (element = (OutputElement)elementsByIndex.get(
        new Integer( index ))) == null )
    {
      // The message names the point with a Y prefix, for example "Index Y5 not found." for index
      // 5.
      throw new MessageException( "Index Y"+ index +" not found.");
    }

    return element;
  }

  public final void setValue(int index, float value) throws MessageException
  {
    // Same as applyValue except that scheduleOutput gets false; setPulseLength returns the element
    // so the call can be chained.
    getElement( index ).setPulseLength(value).scheduleOutput(false);
  }

  public final void deactivate(int index) throws MessageException
  {
    getElement( index ).scheduleOutput( false );
  }

  public final void applyValue(int index, float value) throws MessageException
  {
    getElement( index ).setPulseLength(value).scheduleOutput(true);
  }

  public final void activate(int index) throws MessageException
  {
    getElement( index ).scheduleOutput( true );
  }

  public final void turnOff(int index) throws MessageException
  {
    getElement( index ).turnOff();
  }

  public final void turnOn(int index) throws MessageException
  {
    getElement( index ).turnOn();
  }

  public final void setRegulated(int index) throws MessageException
  {
    getElement( index ).setRegulated();
  }

  public final void setScaledValue(int index, float value) throws MessageException
  {
    // Throws MessageException for an unknown index before any config field is changed.
    OutputElement element = getElement( index );

    double	conversionFactor = 1;
    // Without a regulator the factor stays 1, so value 21.7 gives offset 21; with a regulator
    // scale of 10 it gives 217, because the int cast truncates.
    if ( element.regulator != null ) conversionFactor =
      element.regulator.config.scale;

    element.config.offset = (int)(value * conversionFactor );
    element.config.highValue = value;
    element.config.scaleLow = value;

    // The new offset is written to the device configuration at highIndex before the element is
    // switched to regulated mode.
    DeviceConfig.writeBrickField( element.config.highIndex, element.config.offset,	4 );
    element.setRegulated();
  }
}
