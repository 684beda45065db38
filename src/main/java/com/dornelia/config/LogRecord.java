package com.dornelia.config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.DateUtil;
import unnamed.ModemController;
import unnamed.NamedValue;

/**
 * One CSV line. The columns are the time, then phone fields, all handler values, then text fields,
 * each cell quoted and ended by ';'.
 */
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
    // timezoneOffset is in minutes and is subtracted; for example, an offset of 60 gives a local
    // time one hour earlier than the timestamp.
    localTime = new Date(timestamp.getTime() - ModemController.getInstance().timezoneOffset * 60 * 1000);
    phoneFields = new Vector();
    textFields = new Vector();
    inbound = new Vector();
    outbound = new Vector();
    all = new Vector();
  }
  
  private void appendEntries(Vector paramVector, StringBuffer paramStringBuffer)
  {
    Enumeration localEnumeration = paramVector.elements();
    while (localEnumeration.hasMoreElements())
    {
      NamedValue entry = (NamedValue) localEnumeration.nextElement();
      paramStringBuffer.append('"');
      // Cells are quoted but not escaped, so CR, LF and '"' become spaces to keep one record per
      // line.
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
          value.setCharAt(i, ' ');
          break;
        default: 
          break;
        }
      }
      paramStringBuffer.append((Object) value);
      paramStringBuffer.append('"');
      paramStringBuffer.append(';');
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
    buffer.append(DateUtil.formatTime(timestamp));
    buffer.append(';');
    appendEntries(phoneFields, buffer);
    appendEntries(all, buffer);
    appendEntries(textFields, buffer);
    return buffer.toString();
  }
  
  /**
   * The header starts with "Time Local" although toString formats timestamp, not localTime. The
   * column count depends on how many handler values this record holds.
   */
  public final String getValuesLine()
  {
    StringBuffer buffer = new StringBuffer("Time Local;");
    Enumeration enumeration = phoneFields.elements();
    while (enumeration.hasMoreElements())
    {
      buffer.append(((NamedValue) enumeration.nextElement()).name);
      buffer.append(';');
    }
    Enumeration enumeration1 = all.elements();
    while (enumeration1.hasMoreElements())
    {
      buffer.append(((NamedValue) enumeration1.nextElement()).name);
      buffer.append(';');
    }
    Enumeration enumeration2 = textFields.elements();
    while (enumeration2.hasMoreElements())
    {
      buffer.append(((NamedValue) enumeration2.nextElement()).name);
      buffer.append(';');
    }
    return buffer.toString();
  }
}
