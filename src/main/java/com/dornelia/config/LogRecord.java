/*
 * Represents one log line that keeps named values in three ordered lists and renders them either
 * as a semicolon-separated CSV row or as the matching header row. The column order is always the
 * time, then phoneFields, all and textFields, so a header lines up with later rows only when they
 * carry the same fields in the same order. inbound and outbound hold the same values as all, split
 * by the direction FileLogger assigns.
 */
package com.dornelia.config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.DateUtil;
import unnamed.ModemController;
import unnamed.NamedValue;
import unnamed.TimeoutManager;

final class LogRecord
{
  public Date timestamp;
  public Date localTime;
  public Vector phoneFields;
  public Vector textFields;
  public Vector inbound;
  public Vector outbound;
  public Vector all;
  
  public LogRecord()
  {
    timestamp = new Date();
    // The modem's timezoneOffset, in minutes, is subtracted. For example, an offset of 60 makes
    // localTime one hour earlier than timestamp.
    localTime = new Date(timestamp.getTime() - ModemController.getInstance().timezoneOffset * TimeoutManager.MSECS_PER_MIN);
    phoneFields = new Vector();
    textFields = new Vector();
    inbound = new Vector();
    outbound = new Vector();
    all = new Vector();
  }
  
  /**
   * Writes each value inside double quotes, followed by a semicolon. The value is copied into a
   * new StringBuffer, so the entry itself is not changed.
   */
  private void appendEntries(Vector entries, StringBuffer buffer)
  {
    Enumeration enumeration = entries.elements();
    while (enumeration.hasMoreElements())
    {
      NamedValue entry = (NamedValue) enumeration.nextElement();
      buffer.append('"');
      StringBuffer value = new StringBuffer(entry.value);
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        // line breaks and quotes would break the CSV cell
        switch (c)
        {
        case '\n': 
        case '\r': 
        case '"': 
          // For example, the value a"b is written as "a b";.
          value.setCharAt(i, ' ');
          break;
        default: 
          break;
        }
      }
      buffer.append((Object) value);
      buffer.append('"');
      buffer.append(';');
    }
  }
  
  final void addPhoneField(String name, String value)
  {
    phoneFields.addElement(new NamedValue(name, value));
  }
  
  final void addTextField(String name, String value)
  {
    textFields.addElement(new NamedValue(name, value));
  }
  
  public final String toString()
  {
    StringBuffer buffer = new StringBuffer(1024);
    // The row starts with the formatted timestamp, matching the first header column.
    buffer.append(DateUtil.formatTime(timestamp));
    buffer.append(';');
    appendEntries(phoneFields, buffer);
    appendEntries(all, buffer);
    appendEntries(textFields, buffer);
    return buffer.toString();
  }
  
  public final String getHeaderLine()
  {
    // Header names are written bare, without quotes, in the same order toString writes the values.
    StringBuffer buffer = new StringBuffer("Time Local;");
    Enumeration phoneNames = phoneFields.elements();
    while (phoneNames.hasMoreElements())
    {
      buffer.append(((NamedValue) phoneNames.nextElement()).name);
      buffer.append(';');
    }
    Enumeration allNames = all.elements();
    while (allNames.hasMoreElements())
    {
      buffer.append(((NamedValue) allNames.nextElement()).name);
      buffer.append(';');
    }
    Enumeration textNames = textFields.elements();
    while (textNames.hasMoreElements())
    {
      buffer.append(((NamedValue) textNames.nextElement()).name);
      buffer.append(';');
    }
    return buffer.toString();
  }
}
