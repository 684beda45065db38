/*
 * Turns the filtered value of analog channel 4 into six on/off states and sets them through
 * DigitalInputManager. The six bands are up to 3.5, around 4, 8, 12 and 16, and 19.5 and above.
 * getInstance creates the single instance and registers it for configuration changes. Phase A
 * detaches the listener from the old sensor, and phase C attaches it to the current channel 4 and
 * rebuilds the six keys from the first serial entry addressed 254 or 247. onChange sets each band
 * from the value, or resets all six when the sensor is not active.
 */
package com.dornelia.config;

import unnamed.AnalogInput;
import unnamed.CalibrationKey;
import unnamed.ChangeListener;
import unnamed.ConnectionOwner;
import unnamed.Utils;

public final class SensorBinding
  implements ConfigListener, ChangeListener
{
  private static SensorBinding instance = null;
  /**
   * At 5, the level-4 registration message in phase C is printed.
   */
  private static int logLevel = 5;
  /**
   * Stays null until phase C finds channel 4; onChange is registered as a listener only when it is
   * non-null.
   */
  private AnalogInput sensor = null;
  /**
   * The six keys are null when no serial entry with address 254 or 247 exists.
   */
  private CalibrationKey lowLevelOutput;
  private CalibrationKey level4Output;
  private CalibrationKey level8Output;
  private CalibrationKey level12Output;
  private CalibrationKey level16Output;
  private CalibrationKey level20Output;
  
  public static SensorBinding getInstance()
  {
    if (instance == null) {
      DeviceConfig.registerListener(instance = new SensorBinding());
    }
    return instance;
  }
  
  public final void onConfigChangedPhaseA()
  {
    if (sensor != null) {
      // Detaching here before phase C reattaches means a configuration reload does not leave this
      // listener registered twice.
      sensor.removeListener(this);
    }
  }
  
  public final void onConfigChangedPhaseB()
  {
    
  }
  
  public final void onConfigChangedPhaseC()
  {
    sensor = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(4));
    if (sensor != null)
    {
      sensor.addListener(this);
      if (logLevel >= 4) {
        Utils.log("@V19031", "V19031 - registered as listener to A4");
      }
    }
    int index = -1;
    for (int k = 0; k < DeviceConfig.serials.size(); k++)
    {
      ConnectionOwner owner = (ConnectionOwner) DeviceConfig.serials.elementAt(k);
      // Either the primary or the alternate address may match, and the first matching entry wins.
      if (owner.address == 254 || owner.altAddress == 254 || owner.address == 247 || owner.altAddress == 247)
      {
        index = k;
        break;
      }
    }
    if (index >= 0)
    {
      // All six keys share the arguments 4, index and 1, and differ only in the last value, 1000
      // through 1005.
      lowLevelOutput = new CalibrationKey(4, index, 1, 1000);
      level4Output = new CalibrationKey(4, index, 1, 1001);
      level8Output = new CalibrationKey(4, index, 1, 1002);
      level12Output = new CalibrationKey(4, index, 1, 1003);
      level16Output = new CalibrationKey(4, index, 1, 1004);
      level20Output = new CalibrationKey(4, index, 1, 1005);
      return;
    }
    lowLevelOutput = null;
    level4Output = null;
    level8Output = null;
    level12Output = null;
    level16Output = null;
    level20Output = null;
  }
  
  public final void onChange()
  {
    DigitalInputManager outputs = DigitalInputManager.getInstance();
    if (sensor.isAnalogActive())
    {
      // For example, 8.0 turns on only level8Output, 6.0 leaves every band off, and exactly 3.5
      // turns on both lowLevelOutput and level4Output.
      outputs.setState(lowLevelOutput, sensor.filteredValue <= 3.5D);
      outputs.setState(level4Output, sensor.filteredValue >= 3.5D && sensor.filteredValue <= 4.5D);
      outputs.setState(level8Output, sensor.filteredValue >= 7.5D && sensor.filteredValue <= 8.5D);
      outputs.setState(level12Output, sensor.filteredValue >= 11.5D && sensor.filteredValue <= 12.5D);
      outputs.setState(level16Output, sensor.filteredValue >= 15.5D && sensor.filteredValue <= 16.5D);
      outputs.setState(level20Output, sensor.filteredValue >= 19.5D);
      return;
    }
    // When the sensor is not active, all six states are reset.
    outputs.resetState(lowLevelOutput);
    outputs.resetState(level4Output);
    outputs.resetState(level8Output);
    outputs.resetState(level12Output);
    outputs.resetState(level16Output);
    outputs.resetState(level20Output);
  }
}
