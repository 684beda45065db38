/*
 * Runs a background loop that opens serial port COM0 at 115200 baud, reads single bytes and turns
 * each '.' byte into a two-second long press on DigitalInputManager's PORT_4 key. updateButton
 * pushes the current press flag to that key, and DigitalInputManager's phase B calls it to resync.
 * On any open or read error the loop closes the streams, clears the connection and retries after
 * one second; stopThread clears running, closes the streams and interrupts the thread.
 */
package com.dornelia.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

import unnamed.Utils;

public final class SerialConsoleThread extends Thread {
  private static int logLevel = 4;

  private boolean running;
  private CommConnection connection;
  private InputStream input;
  private OutputStream output;

  private static SerialConsoleThread instance = null;

  /**
   * True only during the two-second press window; read by updateButton.
   */
  private boolean longPress;

  public static SerialConsoleThread getInstance() {
    if (instance == null) {
      instance = new SerialConsoleThread();
    }
    return instance;
  }

  public SerialConsoleThread() {
    this.running = false;
  }

  public final void startThread() {
    this.running = true;
    // A Thread can start only once, so a second call throws IllegalThreadStateException.
    this.start();
  }

  public final void stopThread() {
    this.running = false;

    // The streams are closed before interrupting so that a blocked read fails and the loop can see
    // running is false.
    closeStreams();
    interrupt();
  }

  private static void log(String data, int level) {
    // At level 4 every call in this class logs, since they use levels 0, 2 and 4.
    if (logLevel >= level) Utils.log("@Dai", data);
  }

  public final void run() {
    log("Thread started", 0);

    this.connection = null;

    /*
	         Hex code	Information
	         ---------	-----------
	         0x0A		Line Feed
	         0x0D		Carriage return
	         0x20		Space
	         0x30-0x39	Digits
	         0x2E		Period/dot
    */

    longPress = false;
    // PORT_4 starts released before any byte arrives.
    DigitalInputManager.getInstance().setState(DigitalInputManager.PORT_4, longPress);

    while (this.running) {
      try {
        // The connection is opened only when absent, which also covers reopening after an error
        // cleared it.
        if (this.connection == null) {
          String commande =
            "comm:COM0;baudrate=115200;autocts=off;autorts=off";
          log("Opening connection for Console - "+ commande, 4);
          this.connection = (CommConnection)Connector.open(commande,
            Connector.READ_WRITE, false);

          this.input = this.connection.openInputStream();
          this.output = this.connection.openDataOutputStream();
          // A single 'a' byte is sent after each open.
          output.write('a');
        }

        int value = input.read();
        log("Received: "+ value, 4);

        if (value == 46) {
          longPress = true;
          updateButton();
          // No bytes are read during the press; they wait in the stream until the loop resumes.
          sleep(2000L);
          longPress = false;
          updateButton();
        }
      }
      catch (InterruptedException e) {
        // stopThread during a press: release PORT_4
        longPress = false;
        // Releases PORT_4 when stopThread interrupts the sleep.
        updateButton();
      }
      catch (Exception e) {
        log("[ EXCEPTION ] - '"+ e.toString() +"'", 2);

        e.printStackTrace();

        // After any failure the streams are dropped so the next pass reopens the port.
        closeStreams();

        this.input = null;
        this.connection = null;

        try {
          sleep(1000L);
        }
        catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }

    closeStreams();

    log("Thread finished", 0);
  }

  /**
   * Each field is nulled only after its close succeeds; close errors are ignored.
   */
  private synchronized void closeStreams() {
    if (this.output != null) {
      try {
        this.output.flush();
        this.output.close();
        this.output = null;
      }
      catch (IOException e) { }
    }

    if (this.input != null) {
      try {
        this.input.close();
        this.input = null;
      }
      catch (IOException e) { }
    }

    if (this.connection != null) {
      try {
        this.connection.close();
        this.connection = null;
      }
      catch (IOException e) { }
    }
  }

  public final void sendPing()
  {
    try
    {
      // IOExceptions are ignored, so a failed ping leaves no trace.
      output.write( 'd' );
    }
    catch( IOException e )
    { }
  }

  final void updateButton()
  {
    // Publishes the current press state to every element sourced from PORT_4.
    DigitalInputManager.getInstance().setState(
      DigitalInputManager.PORT_4, longPress);
  }
}
