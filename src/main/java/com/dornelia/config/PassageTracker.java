/*
 * Decides, for each user event that has a non-blank address, whether to pulse analog output 2,
 * using two detection loops and a stored entry time per address. The entrance loop is digital
 * element 3, and the leaving loop is analog channel 1, which counts as active when its raw value
 * is below 500. An entering user gets a pulse, and the current time is stored for that address. A
 * leaving user gets a pulse only if less time than the user's VIP group limit has passed since
 * that entry. Each entering or leaving decision is also added to FileLogger as a type-64 record,
 * and purgeStale drops entries older than two days.
 */
package com.dornelia.config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.AnalogInput;
import unnamed.DateUtil;
import unnamed.DelayedBinaryOutput;
import unnamed.UserGroup;
import unnamed.HexFormat;
import unnamed.MessageException;
import unnamed.TaggedValue;
import unnamed.UserEntry;
import unnamed.ModemEvent;
import unnamed.Utils;

public final class PassageTracker
{
  /**
   * At 4, every message passed to log is printed.
   */
  private static int logLevel = 4;
  /**
   * Maps an address string to its EntryTime. Entries are created or refreshed on entering and are
   * removed only by purgeStale.
   */
  private static Hashtable lastEntryTimes = new Hashtable();
  
  private static void log(String message)
  {
    if (logLevel >= 4) {
      Utils.log("@V19017", message);
    }
  }
  
  public static void onUserEvent(ModemEvent ev)
  {
    // An address made only of spaces counts as blank and is ignored.
    if (ev.address.trim().length() == 0) {
      return;
    }
    DelayedBinaryOutput entranceInput = (DelayedBinaryOutput) DigitalInputManager.getInstance().elementsByIndex.get(new Integer(3));
    boolean entering = entranceInput.isOn();
    AnalogInput leavingInput = (AnalogInput) ChannelManager.getInstance().channelsByIndex.get(new Integer(1));
    boolean leaving = leavingInput.getRawValue() < 500.0D;
    log(new StringBuffer("entrance = ").append(entering ? "ACTIVE" : "-").append("  leaving = ")
        .append(leaving ? "ACTIVE" : "-").toString());
    
    // Entry times come from System.currentTimeMillis, the same clock purgeStale compares against.
    long now = System.currentTimeMillis();
    String time = DateUtil.formatTime(new Date());
    if (!entering && !leaving)
    {
      log("No loop active -> ignore");
      return;
    }
    // Only this exact combination counts as entering; when both loops are active, the event takes
    // the leaving path below.
    if (entering && !leaving)
    {
      log(new StringBuffer().append(time).append(" User ").append(ev.address).append(" is ENTERING -> pulse").toString());
      FileLogger.getInstance().addRecord(64, new StringBuffer("'").append(ev.address).toString(), "User is ENTERING -> pulse");
      try
      {
        AnalogOutputManager.getInstance().activate(2);
      }
      catch (MessageException ex)
      {
        ex.printStackTrace();
      }
      EntryTime event = (EntryTime) lastEntryTimes.get(ev.address);
      if (event == null)
      {
        log(new StringBuffer("User ").append(ev.address).append(" has not been found in history -> create new one").toString());
        event = new EntryTime();
        lastEntryTimes.put(ev.address, event);
      }
      // Overwriting the time on a repeat entry restarts that user's window.
      event.enteredAt = now;
      return;
    }
    // Leaving path: the leaving loop is active, with or without the entrance loop.
    EntryTime event = (EntryTime) lastEntryTimes.get(ev.address);
    if (event == null)
    {
      log(new StringBuffer().append(time).append(" User ").append(ev.address).append(" has never ENTERED -> NO pulse").toString());
      FileLogger.getInstance().addRecord(64, new StringBuffer("'").append(ev.address).toString(), "User has never ENTERED -> NO pulse");
      return;
    }
    // For example, a 30-minute limit gives 1800 s: a user who entered 1000 s ago gets a pulse, and
    // one who entered 2000 s ago is over due.
    long limitSeconds = getLimitMinutes(ev.address) * 60L;
    long elapsedSeconds = (now - event.enteredAt) / 1000L;
    // The entry is kept after a successful leave, so a second leave within the same window pulses
    // again.
    if (elapsedSeconds < limitSeconds)
    {
      log(new StringBuffer().append(time).append(" User ").append(ev.address).append(" is LEAVING in time (").append(elapsedSeconds)
          .append("s, limit ").append(limitSeconds).append("s) -> pulse").toString());
      FileLogger.getInstance().addRecord(64, new StringBuffer("'").append(ev.address).toString(),
          new StringBuffer("User is LEAVING in time (").append(elapsedSeconds).append("s, limit ").append(limitSeconds)
          .append("s) -> pulse").toString());
      try
      {
        AnalogOutputManager.getInstance().activate(2);
        return;
      }
      catch (MessageException ex)
      {
        ex.printStackTrace();
        return;
      }
    }
    log(new StringBuffer().append(time).append(" User ").append(ev.address).append(" is OVER DUE (").append(elapsedSeconds)
        .append("s, limit ").append(limitSeconds).append("s) -> NO pulse").toString());
    FileLogger.getInstance().addRecord(64, new StringBuffer("'").append(ev.address).toString(),
        new StringBuffer("User is OVER DUE (").append(elapsedSeconds).append("s, limit ").append(limitSeconds)
        .append("s) -> NO pulse").toString());
  }
  
  /**
   * Removals happen in a second pass, so the key enumeration is never walked while the table
   * changes.
   */
  static void purgeStale()
  {
    long now = System.currentTimeMillis();
    Vector v = new Vector();
    Enumeration addresses = lastEntryTimes.keys();
    while (addresses.hasMoreElements())
    {
      String s = (String) addresses.nextElement();
      // forget entries older than two days
      if (now - ((EntryTime) lastEntryTimes.get(s)).enteredAt >= 172800000L) {
        v.addElement(s);
      }
    }
    if (!v.isEmpty())
    {
      Enumeration stale = v.elements();
      while (stale.hasMoreElements())
      {
        String s = (String) stale.nextElement();
        lastEntryTimes.remove(s);
        log(new StringBuffer("Removing adress '").append(s).append("' from history.").toString());
      }
    }
  }
  
  /**
   * Returns the limit of the first enabled group, in DeviceConfig.groups order, whose name starts
   * with "vip" in any case and has an enabled user entry matching the number. Members flagged as
   * groups are skipped, and member.index selects an entry in DeviceConfig.users. A number in no
   * such group gets the limit at index 0.
   */
  private static long getLimitMinutes(String phoneNumber)
  {
    UserGroup found = null;
    for (int i = 0; i < DeviceConfig.groups.size(); i++)
    {
      UserGroup group = (UserGroup) DeviceConfig.groups.elementAt(i);
      if (!group.isDisabled() && group.name.toLowerCase().startsWith("vip")) {
        for (int j = 0; j < group.members.length; j++)
        {
          TaggedValue member = group.members[j];
          UserEntry user;
          if (!member.isGroup && (user = (UserEntry) DeviceConfig.users.elementAt(member.index)).isEnabled()
              && user.matches(phoneNumber)) {
            found = group;
          }
        }
      }
      // Once a group matches, later groups are not checked.
      if (found != null) {
        break;
      }
    }
    if (found == null)
    {
      log(new StringBuffer("Phone number '").append(phoneNumber).append("' has not been found in any group, using time=")
          .append(DeviceConfig.vipLimits.getLimit(0)).append(" minutes for group VIP0").toString());
      return DeviceConfig.vipLimits.getLimit(0);
    }
    // group names look like "vipN"; N selects the time limit
    String name = found.name.trim().toLowerCase();
    // For example, a group named "VIP3 " becomes "vip3", and "3" is passed to HexFormat.parseInt.
    int groupIndex = HexFormat.parseInt(name.substring(3), 0);
    return DeviceConfig.vipLimits.getLimit(groupIndex);
  }
}
