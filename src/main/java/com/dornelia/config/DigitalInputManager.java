package com.dornelia.config;

import com.cinterion.io.InPort;
import com.cinterion.io.InPortListener;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.CalibrationKey;
import unnamed.CounterPosition;
import unnamed.FilterPoint;
import unnamed.HexFormat;
import unnamed.DelayedBinaryOutput;
import unnamed.MessageException;
import unnamed.Utils;

public final class DigitalInputManager implements InPortListener, ConfigListener {

  public static final CalibrationKey	PORT_0	= new CalibrationKey(3, 0,	0, 0);
  public static final CalibrationKey	PORT_1	= new CalibrationKey(3, 0,	0, 1);
  public static final CalibrationKey	PORT_2	= new CalibrationKey(3, 0,	0, 2);
  public static final CalibrationKey	PORT_3	= new CalibrationKey(3, 0,	0, 3);
  public static final CalibrationKey	PORT_4	= new CalibrationKey(3, 0,	0, 4);
  public static final CalibrationKey	PORT_5	= new CalibrationKey(3, 0,	0, 5);
  public static final CalibrationKey	PORT_6	= new CalibrationKey(3, 0,	0, 6);
  public static final CalibrationKey	PORT_7	= new CalibrationKey(3, 0,	0, 7);
  public static final CalibrationKey	PORT_8	= new CalibrationKey(3, 0,	0, 8);
  public static final CalibrationKey	PORT_9	= new CalibrationKey(3, 0,	0, 9);

  static {
    new CalibrationKey(3, 0, 0, 11);
    new CalibrationKey(3, 0, 0, 12);
    new CalibrationKey(3, 0, 0, 13);
    new CalibrationKey(3, 0, 0, 14);
    new CalibrationKey(3, 0, 0, 15);
    new CalibrationKey(3, 0, 0, 16);
    new CalibrationKey(3, 0, 0, 17);
  }

  public Hashtable	elementsByIndex	= new Hashtable();
  /**
   * Maps a CalibrationKey to a Vector of every element whose source is that key.
   */
  private Hashtable	elementsByKey	= new Hashtable();


  /**
	 * Singleton
	 */
  private static DigitalInputManager		instance = null;
  /**
   * portValueChanged logs only at level 4 or above, so its log line stays silent at this default.
   */
  private static int						logLevel = 3;

  private Timer							timer;

  /**
   * Opened by openInPort; closePort and phase B both need it set.
   */
  private InPort					inPort;



  /**
	 * Constructor
	 */
  public DigitalInputManager() {

  }

  /**
	 * Get the singleton instance
	 */
  public static DigitalInputManager getInstance() {
    if (instance == null) {
      instance = new DigitalInputManager();
      DeviceConfig.registerListener(instance);
    }
    return instance;
  }


  /**
	 * Open internal port for inputs
	 */
  final void openInPort() {
    // Device types 1 to 5 and 7 use GPIO20, types 10, 11, 14, 17, 18 and 22 use GPIO18, and every
    // other type uses GPIO8.
    Vector channels = new Vector();
    switch (DeviceConfig.deviceType) {
      case 1: case 2: case 3: case 4: case 5: case 7:
        channels.addElement("GPIO20");
        break;

      // Type 6 shares the default branch, and the break keeps it from falling into case 15; the
      // place of default in the switch does not affect matching.
      case 6: default: channels.addElement("GPIO8");
	     			break;
      case 15: case 16:
        channels.addElement("GPIO8");
        break;

      case 10: case 11: case 14: case 17: case 18: case 22:
        channels.addElement("GPIO18");
        break;

      case 19: case 20: case 21:
        channels.addElement("GPIO8");
        break;
    }

    inPort = new InPort(channels);
    // From here on, port changes arrive through portValueChanged.
    inPort.addListener(this);
  }

  public final void closePort()
  {
    try
    {
      // A failed release is only printed, and inPort keeps its reference.
      inPort.release();
    }
    catch( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  /**
	 * Set the timer object.
	 */
  final void setTimer(Timer timer) {
    this.timer = timer;
  }

  /**
	 * ConfigListener
	 */
  public final void onConfigChangedPhaseA() {}

  /**
	 * ConfigListener
	 * Initialize the manager
	 */
  public final void onConfigChangedPhaseB() {
    Hashtable	elementsByKey = new Hashtable();
    Hashtable	elementsByIndex = new Hashtable();
    DelayedBinaryOutput	element;

    CalibrationKey	key;
    for (int i = 0; i < DeviceConfig.contactsX.size(); i++) {
      element = new DelayedBinaryOutput(
        (FilterPoint)DeviceConfig.contactsX.elementAt(i),
        this.timer, 'X');

      Vector v;
      key = element.config.source;
      if ((v = (Vector)elementsByKey.get(element.config.source)) == null) {
        v = new Vector();
        elementsByKey.put(key, v);
      }
      v.addElement(element);
      elementsByIndex.put(
        new Integer(element.config.pointId), element);

      // On extended devices, only elements sourced from PORT_1 or PORT_2 are set to notifying.
      if (DeviceConfig.isExtendedDevice()) {
	    if (element.config.source.equals(PORT_1)) element.notifying = true;
		if (element.config.source.equals(PORT_2)) element.notifying = true;
      }

      ElementManager.getInstance().register(
          element.config.pointId, element);
    }


    for (int i = 0; i < DeviceConfig.contactsI.size(); i++) {
      element = new DelayedBinaryOutput(
        (FilterPoint)DeviceConfig.contactsI.elementAt(i),
        this.timer, 'I');

      key	= element.config.source;
      Vector v; if ((v = (Vector)elementsByKey.get(key)) == null) {
        v = new Vector();
        elementsByKey.put(key, v);
      }
      v.addElement(element);
      elementsByIndex.put(
        new Integer(1000 + element.config.pointId), element);

      ElementManager.getInstance().register(
          element.config.pointId, element);
    }

    // Swapped in before the port read below, so that the seeded state reaches the new elements.
    this.elementsByKey = elementsByKey;
    this.elementsByIndex = elementsByIndex;


    try
    {
      // Device types not named in these branches, such as 1 to 5, 12 and 19 to 21, get no initial
      // port read.
      if (DeviceConfig.deviceType == 7) {
        portValueChanged( inPort.getValue());
      }
      else if (DeviceConfig.deviceType == 8 || DeviceConfig.deviceType == 9 || DeviceConfig.deviceType == 10 || DeviceConfig.deviceType == 22
      	|| DeviceConfig.deviceType == 11 || DeviceConfig.deviceType == 18
      	|| DeviceConfig.deviceType == 13 || DeviceConfig.deviceType == 14
        || DeviceConfig.deviceType == 15 || DeviceConfig.deviceType == 16
		|| DeviceConfig.deviceType == 17)
      {
        portValueChanged( inPort.getValue());
      }
      else if( DeviceConfig.deviceType == 6 )
      {
        portValueChanged( inPort.getValue());

        // Update console button state
        SerialConsoleThread.getInstance().updateButton();
      }
    }
    catch( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  /**
	 * ConfigListener
	 */
  public final void onConfigChangedPhaseC() {}

  /**
	 * Returns the name of a digital input by index
	 */
  public static String getName(int index) {
    DelayedBinaryOutput element = (DelayedBinaryOutput)instance.elementsByIndex.get(new Integer(index));

    if (element == null) return "?";

    return element.config.name;
  }

  /**
	 * Returns the value string of a digital input by index
	 */
  public static String getValueString(int index) {
    DelayedBinaryOutput element = (DelayedBinaryOutput)instance.elementsByIndex.get(new Integer(index));

    if (element == null) return "?";

    return element.formatValue(false).toString();
  }

  public final void setState(CalibrationKey key, boolean value) {
    // Same as the three-argument form with no CounterPosition.
    setState(key, value, null);
  }

  public final void setState(CalibrationKey key, boolean value, CounterPosition buffer) {
    if (key == null) return;

    Vector	v;

    // Keys with no registered elements are ignored.
    if ((v = (Vector)elementsByKey.get(key)) == null) return;

    for (Enumeration e = v.elements(); e.hasMoreElements();) {
      ((DelayedBinaryOutput)e.nextElement()).update(value, buffer);
    }
  }

  public final DelayedBinaryOutput getElement(int index) {
    DelayedBinaryOutput	element;
    if ((element = (DelayedBinaryOutput)elementsByIndex.get(new Integer(index)))
      == null) throw sneakyThrow(new MessageException("Index X" + index + " not found."));

    return element;
  }

  public static DelayedBinaryOutput getDefaultElement() {
    DelayedBinaryOutput element = null;
    try {
      // The first element on the key PORT_0; the lookup by the name "I0" is the fallback.
      Vector v = (Vector)DigitalInputManager.getInstance().
        elementsByKey.get(DigitalInputManager.PORT_0);
      // An empty vector makes firstElement throw, and the catch then returns null without trying
      // the "I0" fallback.
      element = v == null ? null : (DelayedBinaryOutput)v.firstElement();

	  if (element == null &&
		ElementManager.getInstance().elementsByName.containsKey("I0")) {

        element = (DelayedBinaryOutput)ElementManager.getInstance().
          elementsByName.get("I0");
	  }
    }
    catch (Exception e) { }

    return element;
  }

  public final void resetState(CalibrationKey key) {
    if (key == null) return;

    Vector	v;

    if ((v = (Vector)elementsByKey.get(key)) == null) return;

    for (Enumeration e = v.elements(); e.hasMoreElements();) {
      ((DelayedBinaryOutput)e.nextElement()).setStart(0, -1);
    }
  }




  /**
	 * InPortListener
	 */
  public final void portValueChanged(int value) {

    if (logLevel >= 4)
      Utils.log("@DInManager",
        "inPortValueChanged()"
        + " - value=0x"+ HexFormat.toHex(value));

    switch(DeviceConfig.deviceType) {

      default:
        // Device types not listed below, such as 6, 8 and 13, set PORT_3 true when bit 0 is set;
        // value 0x3 gives true and 0x2 gives false.
        setState(DigitalInputManager.PORT_3, (value & 1) != 0);
        break;

      case 1: case 2: case 3: case 4: case 5: case 7:
        break;

      case 15: case 16:
        setState(DigitalInputManager.PORT_1, ((value & 1) != 0));
        break;

      case 17: case 9: case 14: case 10: case 11: case 18: case 22:
	    // Inverted: bit 0 clear sets PORT_3 true, so value 0x2 gives true.
	    setState(DigitalInputManager.PORT_3, ((value & 1) == 0));
        break;

      case 19: case 20: case 21:
        break;
    }
  }

  /**
	 * Throws a checked exception without declaring it.
	 */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site and the cast is erased, so the checked
    // exception is rethrown without being declared; the return type only lets callers write throw.
    throw (T) thrown;
  }

}
