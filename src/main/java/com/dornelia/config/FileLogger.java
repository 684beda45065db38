/*
 * Buffers records of events, channel values, network data and battery readings, and appends them
 * to CSV files under the logger directory, one file per formatted date. run, the TimerTask body,
 * adds a periodic record once the configured flush interval has passed, then calls addRecord with
 * type -1 only to check whether rotation is due. The synchronized addRecord builds a LogRecord,
 * buffers it and queues it for HTTP reporting. When 100 records are buffered or two hours have
 * passed, it writes the buffer through writeRecords and deletes the first listed file if space or
 * file slots run low. Configuration changes and forceRotate backdate the rotation time so that the
 * next check writes the buffer out.
 */
package com.dornelia.config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.IoElement;
import unnamed.Clock;
import unnamed.DateUtil;
import unnamed.FileEntry;
import unnamed.FileUtils;
import unnamed.HexFormat;
import unnamed.ModemController;
import unnamed.NamedValue;
import unnamed.SlaveThread;
import unnamed.Utils;

public final class FileLogger
  extends TimerTask
  implements ConfigListener
{
  /**
   * Maps record type codes to the names written in the type2 column; typeName returns "?" for
   * codes not in this table.
   */
  private static Hashtable typeNames;
  /**
   * Created lazily by getInstance and then shared by every caller.
   */
  private static FileLogger instance;
  /**
   * log prints a message only when its level is at most this value, so with 4 both the level-2
   * exception messages and the level-4 progress messages are printed.
   */
  private int logLevel = 4;
  /**
   * Time of the last periodic type-1 record, checked against
   * DeviceConfig.general.flushIntervalMillis in run.
   */
  private long lastFlushTime;
  /**
   * Records not yet written to a file; emptied after each rotation and by clearLogs.
   */
  private final Vector records;
  /**
   * Start of the current two-hour rotation window; forceRotate and onConfigChangedPhaseA push it
   * more than two hours into the past.
   */
  private long lastRotateTime;
  
  static
  {
    // record type code -> short name written to the log
    typeNames = new Hashtable(15);
    typeNames.put(new Integer(1), "perio");
    typeNames.put(new Integer(2), "event");
    typeNames.put(new Integer(3), "insms");
    typeNames.put(new Integer(4), "outsms");
    typeNames.put(new Integer(5), "incall");
    typeNames.put(new Integer(6), "outcall");
    typeNames.put(new Integer(7), "debug");
    typeNames.put(new Integer(8), "talk");
    typeNames.put(new Integer(9), "fault");
    typeNames.put(new Integer(32), "firmware");
    typeNames.put(new Integer(64), "v19017");
    instance = null;
  }
  
  public FileLogger()
  {
    // The directory is created before anything lists it or writes into it.
    FileUtils.createDirectory("file:///A:/logger");
    DeviceConfig.registerListener(this);
    // Starting the flush clock now means the first periodic record comes one full interval after
    // construction.
    lastFlushTime = Clock.now();
    records = new Vector();
    lastRotateTime = 0L;
  }
  
  public static FileLogger getInstance()
  {
    if (instance == null) {
      instance = new FileLogger();
    }
    return instance;
  }
  
  private void log(String message, int level)
  {
    if (logLevel >= level) {
      Utils.log("@UserLogger", message);
    }
  }
  
  public final void run()
  {
    try
    {
      // When bit 0 of the general flags is clear, the tick adds no record and does no rotation
      // check at all.
      if ((DeviceConfig.general.flags & 1) == 0) {
        return;
      }
      if (Clock.isElapsed(lastFlushTime, DeviceConfig.general.flushIntervalMillis))
      {
        lastFlushTime = Clock.now();
        addRecord(1, "", "");
      }
      // Type -1 adds no record, but it still runs the rotation check, so time-based rotation
      // happens even when no events arrive.
      addRecord(-1, null, null);
    }
    catch (Exception ex)
    {
      // Catching everything here keeps an exception from leaving the timer task, which would end
      // the thread of a java.util.Timer.
      log(new StringBuffer("[ EXCEPTION ] - '").append(ex.toString()).append("'").toString(), 2);
      ex.printStackTrace();
    }
  }
  
  /**
   * Adds a record of the given type (-1 adds nothing) and rotates the
   * buffered records to the file system when due.
   */
  public final synchronized void addRecord(int type, String phoneOrEvent, String textOrAction)
  {
    if (type != -1)
    {
      LogRecord record = new LogRecord();
      String name = typeName(type);
      // Phone fields become the first CSV columns after the time: the numeric type, its name from
      // typeName, and the two caller strings.
      record.addPhoneField("type", Integer.toString(type));
      record.addPhoneField("type2", name);
      record.addPhoneField("phone/event", phoneOrEvent);
      record.addPhoneField("text/action", textOrAction);
      
      // Each channel binding is scanned, and only handlers whose isDone returns true add values to
      // the record.
      Enumeration enumeration = ElementManager.getInstance().elements.elements();
      while (enumeration.hasMoreElements())
      {
        ChannelBinding binding = (ChannelBinding) enumeration.nextElement();
        IoElement handler = binding.handler;
        if (handler.isDone())
        {
          int index = 0;
          // A bus type of 4 puts the handler's values in outbound, and any other bus type puts
          // them in inbound.
          boolean inbound = handler.handler.busType != 4;
          String param;
          // Parameters are fetched at 0, 1, 2, and so on until getParam returns null. For example,
          // two parameters give two values, and the third call ends the loop. Because index is
          // already incremented, getText(index - 1) reads the name at the same position as param.
          while ((param = handler.getParam(index++)) != null)
          {
            NamedValue value = new NamedValue(handler.getText(index - 1), param);
            if (inbound) {
              record.inbound.addElement(value);
            } else {
              record.outbound.addElement(value);
            }
            // Every value also goes into all, the list that toString and getHeaderLine write,
            // whatever its direction.
            record.all.addElement(value);
          }
        }
      }
      
      // The mobile country and network codes are joined with no separator.
      record.addTextField("gsm", new StringBuffer().append(ModemController.getInstance().mobileCountryCode)
          .append(ModemController.getInstance().mobileNetworkCode).toString());
      record.addTextField("signal", Integer.toString(ModemController.getInstance().signalStrength));
      
      float voltage = SlaveThread.create().getLoad();
      // The voltage from SlaveThread is converted to a percentage by StatusDispatcher, and both
      // numbers are formatted with HexFormat.format.
      float percent = StatusDispatcher.voltageToPercent(voltage);
      record.addTextField("bat [V]", HexFormat.format(voltage, 3));
      record.addTextField("bat [%]", HexFormat.format(percent, 2));
      
      records.addElement(record);
      // The same record object is both buffered for the file and handed to HttpReporter.
      HttpReporter.getInstance().enqueue(record);
    }
    // Rotation is due at 100 buffered records or once 7200000 ms (two hours) have passed since
    // lastRotateTime. For example, 99 records buffered 30 minutes after the last rotation wait,
    // and the 100th record triggers the write.
    if (records.size() >= 100 || Clock.isElapsed(lastRotateTime, 7200000L))
    {
      // The window restarts before the write, so a write that fails inside writeRecords does not
      // make every following call rotate again.
      lastRotateTime = Clock.now();
      writeRecords(records);
      // The buffer is emptied after writeRecords returns, whether or not every record reached a
      // file.
      records.removeAllElements();
      
      // Statistics are read after the write, so they include the files just written.
      Throttle stats = getStorageStats();
      log(new StringBuffer("Log rotate: size total=").append(stats.lastReceived).append(" avail=")
          .append(stats.lastSent).toString(), 4);
      log(new StringBuffer("Log rotate: count total=").append(stats.interval).append(" avail=")
          .append(stats.count).toString(), 4);
      
      // low on space or file slots: remove the first file of the sorted listing
      if (stats.lastSent < 1048576L || stats.count <= 0)
      {
        // At most one file, the one with the smallest name, is removed per rotation; if space is
        // still short, the next rotation removes another.
        Vector files = listFiles(true);
        if (files.size() > 0)
        {
          FileEntry file = (FileEntry) files.elementAt(0);
          String path = new StringBuffer("file:///A:/logger/").append(file.name).toString();
          log(new StringBuffer("Delete file '").append(path).append("'.").toString(), 4);
          FileUtils.deleteFile(path);
        }
      }
    }
  }
  
  public final void forceRotate()
  {
    // Going one millisecond past the two-hour window makes the addRecord call below find rotation
    // due and write the buffer at once.
    lastRotateTime = Clock.now() - 7200000L - 1L;
    addRecord(-1, null, null);
  }
  
  /**
   * Field names do not match their use here: lastReceived holds total size, lastSent the available
   * bytes, and count the file slots left. On any error the fields keep whatever defaults
   * Throttle gives them.
   */
  public static Throttle getStorageStats()
  {
    Throttle stats = new Throttle();
    FileConnection connection = null;
    try
    {
      // A read-only connection is enough for the size queries and the listing.
      connection = (FileConnection) Connector.open("file:///A:/logger", Connector.READ);
      stats.lastReceived = connection.totalSize();
      stats.lastSent = connection.availableSize();
      // Every name returned by list is counted, subdirectories included.
      int fileCount = 0;
      Enumeration enumeration = connection.list();
      while (enumeration.hasMoreElements())
      {
        enumeration.nextElement();
        fileCount++;
      }
      // Free file slots are the Throttle's interval value minus the number of entries in the
      // directory.
      stats.count = stats.interval - fileCount;
    }
    catch (Exception ex) {}
    finally
    {
      if (connection != null) {
        try
        {
          connection.close();
        }
        catch (IOException ex) {}
      }
    }
    return stats;
  }
  
  /**
   * Appends each buffered record as one CRLF-terminated line to the file named by the formatted
   * date of its timestamp plus ".csv".
   */
  private void writeRecords(Vector vector)
  {
    OutputStream stream = null;
    FileConnection connection = null;
    byte[] newline = "\r\n".getBytes();
    String currentName = "";
    try
    {
      log(new StringBuffer("Writing ").append(vector.size()).append(" records to filesystem.").toString(), 4);
      Enumeration enumeration = vector.elements();
      while (enumeration.hasMoreElements())
      {
        LogRecord record = (LogRecord) enumeration.nextElement();
        String name = DateUtil.formatDate(record.timestamp);
        if (!name.equals(currentName))
        {
          if (stream != null) {
            try
            {
              stream.close();
            }
            catch (IOException ex) {}
          }
          stream = null;
          if (connection != null) {
            try
            {
              connection.close();
            }
            catch (IOException ex) {}
          }
          connection = null;
        }
        if (connection == null)
        {
          // A missing file is created here, and only a newly created file receives a header line.
          String path = new StringBuffer("file:///A:/logger/").append(name).append(".csv").toString();
          connection = (FileConnection) Connector.open(path, Connector.READ_WRITE);
          boolean created;
          if (!connection.exists())
          {
            connection.create();
            created = true;
            log(new StringBuffer("Creating new file ").append(path).toString(), 4);
          }
          else
          {
            created = false;
          }
          // Under the JSR-75 FileConnection API, an offset past the end of the file places the
          // stream at the end, so existing lines are kept and new ones are appended.
          stream = connection.openOutputStream(Long.MAX_VALUE);
          // a new file starts with the header line
          if (created)
          {
            // The header is built from the record being written, so the file's columns follow that
            // record's fields.
            stream.write(record.getHeaderLine().getBytes());
            stream.write(newline);
          }
        }
        stream.write(record.toString().getBytes());
        stream.write(newline);
      }
    }
    catch (IOException ex)
    {
      // An IOException ends the loop, so the remaining records in the vector are not written; the
      // finally block still closes whatever is open.
      ex.printStackTrace();
    }
    finally
    {
      try
      {
        if (stream != null) {
          stream.close();
        }
        if (connection != null) {
          connection.close();
        }
      }
      catch (IOException ex) {}
    }
  }
  
  public final void onConfigChangedPhaseA()
  {
    // Backdating the window makes the next addRecord call write out records collected under the
    // previous configuration.
    lastRotateTime = Clock.now() - 7200000L - 1L;
  }
  
  public final void onConfigChangedPhaseB()
  {
    
  }
  
  public final void onConfigChangedPhaseC()
  {
    
  }
  
  /**
   * Returns the files in the logger directory, skipping subdirectories. FileEntry.size holds the
   * file size and modified the formatted modification time. A file that fails to open is left out.
   */
  public final Vector listFiles(boolean sort)
  {
    // Returns an empty vector when the logger directory does not exist.
    Vector files = new Vector();
    FileConnection connection = null;
    try
    {
      connection = (FileConnection) Connector.open("file:///A:/logger", Connector.READ);
      if (!connection.exists()) {
        return files;
      }
      Enumeration names = connection.list();
      while (names.hasMoreElements())
      {
        String name = (String) names.nextElement();
        // In a FileConnection listing, a trailing slash marks a directory, and directories are
        // skipped.
        if (!name.endsWith("/"))
        {
          FileEntry entry = new FileEntry(name);
          try
          {
            FileConnection fileConnection = (FileConnection) Connector.open(
                new StringBuffer().append(connection.getURL()).append(name).toString(), Connector.READ);
            entry.size = fileConnection.fileSize();
            entry.modified = DateUtil.formatDateTime(new Date(fileConnection.lastModified()));
            fileConnection.close();
            if (sort)
            {
              // insert before the first entry whose name is not smaller
              int index = files.size();
              // The insertion keeps the vector sorted ascending by name. For example, with "a" and
              // "c" already listed, "b" stops at i = 1 and goes between them. A name larger than
              // all others keeps index = size and is appended.
              for (int i = 0; i < files.size(); i++)
              {
                FileEntry other = (FileEntry) files.elementAt(i);
                if (other.name.compareTo(entry.name) >= 0)
                {
                  index = i;
                  break;
                }
              }
              files.insertElementAt(entry, index);
              continue;
            }
            files.addElement(entry);
          }
          catch (Exception ex) {}
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure while opening or listing the directory lands here, and the files gathered so
      // far are still returned.
      log("[ EXCEPTION ] - Folder 'file:///A:/logger' doesn't exist", 4);
      ex.printStackTrace();
    }
    finally
    {
      if (connection != null) {
        try
        {
          connection.close();
        }
        catch (IOException ex) {}
      }
    }
    return files;
  }
  
  /**
   * Deletes every file in the logger directory (subdirectories are skipped) and drops records that
   * have not been written yet. It then adds a type-7 record with "CORE" and "factory", which
   * becomes the first record of the emptied buffer.
   */
  public final void clearLogs()
  {
    FileConnection connection = null;
    try
    {
      connection = (FileConnection) Connector.open("file:///A:/logger", Connector.READ_WRITE);
      if (!connection.exists()) {
        return;
      }
      Enumeration names = connection.list();
      while (names.hasMoreElements())
      {
        String name = (String) names.nextElement();
        if (!name.endsWith("/")) {
          FileUtils.deleteFile(new StringBuffer("file:///A:/logger/").append(name).toString());
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      if (connection != null) {
        try
        {
          connection.close();
        }
        catch (IOException ex) {}
      }
    }
    records.removeAllElements();
    
    // Because this goes through addRecord, it can also start a rotation at once if one is due.
    getInstance().addRecord(7, "CORE", "factory");
  }
  
  /**
   * The name is relative to the logger directory.
   */
  public static int getFileSize(String name)
  {
    return FileUtils.fileSize(new StringBuffer("file:///A:/logger/").append(name).toString());
  }
  
  public static byte[] readFileBytes(String name, int offset, int limit)
  {
    return FileUtils.readBinaryRange(new StringBuffer("file:///A:/logger/").append(name).toString(), offset, 4096);
  }
  
  public static boolean deleteFile(String name)
  {
    return FileUtils.deleteFile(new StringBuffer("file:///A:/logger/").append(name).toString());
  }
  
  /**
   * For example, 64 returns "v19017", and an unlisted code such as 10 returns "?".
   */
  public static String typeName(int code)
  {
    Object typeName = typeNames.get(new Integer(code));
    if (typeName == null) {
      return "?";
    }
    return (String) typeName;
  }
}
