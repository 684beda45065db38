/*
 * Runs the device's main control thread as a state machine that boots the hardware, builds every
 * subsystem, starts them, supervises them and finally shuts them down. run() moves through state 0
 * (open AT channels and log the banner), 10 (create singletons and I/O managers), 20 (start
 * threads and timer tasks), 1000 (liveness checks every 20 s) and 2000 (shutdown), then leaves the
 * loop at 9999. Subsystem references are static fields, so shutdown() and the event callbacks act
 * on whatever the start states have built so far. onModemEvent() turns calls and SMS traffic from
 * the modem into configurator events and access events for the event dispatcher.
 */
package com.dornelia.config;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import unnamed.ATException;
import unnamed.PulseCounterTask;
import unnamed.Clock;
import unnamed.CommandContext;
import unnamed.ConnectionThread;
import unnamed.ConnectorRegistry;
import unnamed.PriceParser;
import unnamed.HexFormat;
import unnamed.MemoryMonitorTask;
import unnamed.ModemController;
import unnamed.ModemEvent;
import unnamed.ModemEventListener;
import unnamed.ModemPort;
import unnamed.SlaveProtocolThread;
import unnamed.SlaveThread;
import unnamed.TaggedValue;
import unnamed.TextFormat;
import unnamed.UserEntry;
import unnamed.UserGroup;
import unnamed.Utils;
import unnamed.Watchdog;

public final class MachineController extends Thread implements ModemEventListener {
   /**
    * Lazily created by getInstance(); requestStop() interrupts this object, so getInstance() must
    * have run first.
    */
   private static MachineController instance = null;
   /**
    * Loop condition of run(); launch() sets it before start() and shutdown() clears it, which ends
    * the loop.
    */
   private static boolean running = false;
   /**
    * Messages pass through log() only when their level is at or below this value, so with 4 every
    * level used here is printed.
    */
   private static int logLevel = 4;
   /**
    * Channel "ata" selects where stdout goes and is shared with the USB configurator and the
    * watchdog.
    */
   private ModemPort atChannelA = null;
   /**
    * Channel "atc" is given to the modem controller and the analog-input manager, and carries the
    * SCPIN pin commands.
    */
   private ModemPort atChannelC = null;
   // states: 0 startup, 10 initialize, 20 launch, 1000 supervise, 2000 stop, 9999 finished
   private static int state;
   /**
    * Set once by requestStop(); after each pass of the run loop it forces state 2000 while running
    * is still true.
    */
   private static boolean stopRequested;
   /**
    * Banner lines built in state 0, logged and handed to the USB configurator in state 10.
    */
   private static Vector statusLines;
   private static ConnectionThread mux;
   private static SerialConsoleThread serialConsole;
   private static ModemController modem;
   private static EventDispatcher eventProcessing;
   private static StatusDispatcher messageProcessing;
   private static CommandContext modbusMaster;
   private static SlaveProtocolThread protocolProxy;
   private static HttpReporter reporterHttp;
   private static MqttService reporterCml;
   private static MqttReporter reporterMqtt;
   private static ConfiguratorThread seaConfiguratorUsb;
   private static ConfiguratorThread seaConfiguratorTcp;
   private static SlaveThread slave;
   private static Watchdog watchdog;
   private static FuelMonitor periodicTask;
   private static DigitalInputManager dInManager;
   private static AnalogOutputManager dOutManager;
   private static ChannelManager aInManager;
   private static CounterManager cntManager;
   /**
    * Timer for the periodic maintenance tasks scheduled in state 20 and cancelled first in
    * shutdown(); the I/O managers use a separate timer.
    */
   private Timer timer;
   private MemoryMonitorTask memoryMonitorTask;
   private FileLogger logTask;
   private EventScheduler schedulerTask;
   private PollTask configuratorPollTask;
   private LastValueStore storeTask;
   /**
    * Created only for firmware 19028; the null check in state 20 keeps it from being scheduled
    * twice, and it is released after the run loop ends.
    */
   private PulseCounterTask pulseCounterTask = null;

   /**
    * Synchronized so that concurrent first calls still produce one controller.
    */
   public static synchronized MachineController getInstance() {
      if (instance == null) {
         instance = new MachineController();
      }

      return instance;
   }

   /**
    * Flags are reset before start() so that run() finds running true when it first checks the
    * loop.
    */
   public final void launch() {
      stopRequested = false;
      running = true;
      this.start();
   }

   /**
    * Only the first call acts; the interrupt wakes the controller from a sleep so it reaches the
    * stop check sooner than the 20 s supervision wait.
    */
   public static void requestStop() {
      if (!stopRequested) {
         stopRequested = true;
         instance.interrupt();
      }

   }

   /**
    * Reports false whenever no protocol proxy exists, which is every device type other than 17, 18
    * and 20.
    */
   public static boolean hasBackupPower() {
      return protocolProxy == null ? false : protocolProxy.hasBackupPower;
   }

   private static void log(String message, int level) {
      if (logLevel >= level) {
         Utils.log("@Control", message);
      }

   }

   /**
    * Each pass runs one state, then checks for a stop request; because a state advances only at
    * its end, an exception leaves state unchanged and the same step runs again after the 500 ms
    * pause.
    */
   public final void run() {
      state = 0;

      while(running) {
         try {
            switch(state) {
            case 0: {
               try {
                  // The null checks let a retried state 0 reuse channels that were already opened
                  // instead of opening them again.
                  if (this.atChannelA == null) {
                     this.atChannelA = new ModemPort(false, "ata");
                  }

                  if (this.atChannelC == null) {
                     this.atChannelC = new ModemPort(false, "atc");
                  }
               } catch (ATException e) {
                  log("[ERROR] - Cannot create AT channels", 2);
               }

               // Directs application stdout to USB1 before anything else is logged.
               configureStdout(this.atChannelA, "USB1");
               DeviceConfig.init();
               DeviceConfig.loadDeviceInfo();
               String variant = "";
               // Maps known firmware builds to a banner suffix; for example 19028 yields "PVK",
               // which becomes " + PVK" after the name, and any other build adds nothing.
               switch(DeviceConfig.firmwareVersion) {
               case 19017:
                  variant = "V19017";
                  break;
               case 19028:
                  variant = "PVK";
                  break;
               case 19031:
                  variant = "V19031";
                  break;
               case 20010:
                  variant = "V20010";
               }

               if (variant.length() > 0) {
                  variant = " + " + variant;
               }

               Vector lines = new Vector(7);
               lines.addElement("--- START --------------------------------------------------------");
               lines.addElement("Product:       " + DeviceConfig.deviceName + variant + " (" + HexFormat.toHex(Main.PRODUCT_NUMBER, 8) + ")");
               lines.addElement("Version:       " + Main.PRODUCT_VERSION);
               lines.addElement("Manufacturer:  Example Devices Ltd., Czech Republic");
               lines.addElement("               www.vendor.example");
               // A serial number of length zero is shown as "-" so the banner line is never blank.
               lines.addElement("Serial Number: " + (DeviceConfig.deviceCode.length() > 0 ? DeviceConfig.deviceCode : "-"));
               lines.addElement("------------------------------------------------------------------");
               statusLines = lines;
               logAll(lines);
               // Pin setup depends on device type: type 13 enables pin 22, and types 10 and 22
               // drive pin 16 to 0.
               if (DeviceConfig.deviceType == 13) {
                  enableScpin22(this.atChannelC);
               }

               if (DeviceConfig.deviceType == 10 && DeviceConfig.firmwareVersion == 19017) {
                  sendScpinOff(this.atChannelC);
               }

               if (DeviceConfig.deviceType == 10 || DeviceConfig.deviceType == 22) {
                  sendScpinOffRetry(this.atChannelC);
               }

               log(new StringBuffer("Comm ports available='").append(System.getProperty("microedition.commports")).append("'").toString(), 4);
               log("Thread started.", 0);
               state = 10;
               break;
            }
            case 10: {
               // The multiplexer is registered under its own name so other components can find it
               // through ConnectorRegistry.
               if (DeviceConfig.needsSlaveMux()) {
                  log("Creating multiplexer for communication with slave", 4);
                  ConnectorRegistry.register((mux = new ConnectionThread("mux0", "comm:COM1;baudrate=115200")).getMuxName(), mux);
               }

               log("Creating EventProcessing", 4);
               eventProcessing = EventDispatcher.getInstance();
               log("Creating Modem", 4);
               (modem = ModemController.getInstance()).setPort(this.atChannelC);
               modem.addListener(this);
               log("Create MessageProcessing", 4);
               messageProcessing = StatusDispatcher.getInstance();
               log("Creating SeaConfigurator", 4);
               (seaConfiguratorUsb = new ConfiguratorThread(0)).setControlLines(statusLines);
               seaConfiguratorUsb.setModem(this.atChannelA);
               log("Creating ReporterHttp", 4);
               reporterHttp = HttpReporter.getInstance();
               reporterCml = MqttService.getInstance();
               reporterMqtt = MqttReporter.getInstance();
               // Optional subsystems are created only for matching device types; the null checks
               // in state 20 and in shutdown() rely on the others staying null.
               if (DeviceConfig.deviceType == 13 || DeviceConfig.deviceType == 14 || DeviceConfig.deviceType == 15 || DeviceConfig.deviceType == 16) {
                  log("Creating ModbusMaster", 4);
                  modbusMaster = CommandContext.getInstance();
               }

               if (DeviceConfig.deviceType == 17 || DeviceConfig.deviceType == 18 || DeviceConfig.deviceType == 20) {
                  log("Creating ProtocolProxy", 4);
                  protocolProxy = SlaveProtocolThread.getInstance();
               }

               if (DeviceConfig.deviceType == 6) {
                  log("Creating Dai", 4);
                  serialConsole = SerialConsoleThread.getInstance();
               }

               // One timer shared by the digital-input, output, analog and counter managers.
               Timer ioTimer = new Timer();
               log("Creating DInManager", 4);
               (dInManager = DigitalInputManager.getInstance()).setTimer(ioTimer);
               dInManager.openInPort();
               log("Creating DOutManager", 4);
               (dOutManager = AnalogOutputManager.getInstance()).setTimer(ioTimer);
               log("Creating AInManager", 4);
               (aInManager = ChannelManager.getInstance()).schedule(ioTimer);
               aInManager.setCommandPort(this.atChannelC);
               log("Creating AOutManager", 4);
               ValueRegistry.getInstance();
               log("Creating CntManager", 4);
               (cntManager = CounterManager.getInstance()).setTimer(ioTimer);
               log("Creating ElementsManager", 4);
               ElementManager.getInstance();
               if (DeviceConfig.firmwareVersion == 19031) {
                  log("Creating V19031 (Kleencom2)", 4);
                  SensorBinding.getInstance();
               }

               if (DeviceConfig.deviceType == 21) {
                  periodicTask = FuelMonitor.getInstance();
               }

               // Configuration is reloaded and its events fired only after all managers exist, so
               // every listener is in place to receive them.
               DeviceConfig.reloadFromJson();
               DeviceConfig.fireEvents();
               log("Creating Watchdog.", 4);
               watchdog = Watchdog.getInstance();
               Watchdog.setModem(this.atChannelA);
               log("Creating Slave", 4);
               slave = SlaveThread.create();
               this.timer = new Timer();
               this.memoryMonitorTask = new MemoryMonitorTask();
               this.logTask = FileLogger.getInstance();
               this.logTask.addRecord(7, "CORE", "Start up. version " + Main.PRODUCT_VERSION);
               this.schedulerTask = EventScheduler.getInstance();
               this.configuratorPollTask = new PollTask();
               this.storeTask = new LastValueStore();
               // Timer tasks are created here but scheduled in state 20, after the threads are
               // started.
               state = 20;
               break;
            }
            // Only thread objects were created in state 10; their threads are started here,
            // optional ones only when state 10 created them.
            case 20:
               log("Starting threads.", 4);
               eventProcessing.startLoop();
               modem.startModem();
               messageProcessing.startWorker();
               if (modbusMaster != null) {
                  modbusMaster.startPolling();
               }

               if (protocolProxy != null) {
                  protocolProxy.startRunning();
               }

               if (DeviceConfig.deviceType == 6) {
                  serialConsole.startThread();
               }

               seaConfiguratorUsb.begin();
               reporterCml.startWorker();
               reporterHttp.startWorker();
               reporterMqtt.startWorker();
               slave.startWorker();
               watchdog.startWatchdog();
               // Periods are 10 s for the memory monitor, 1 s for logging and the scheduler, and 5001 ms
               // for the configurator poll. Storing starts after 5 s and then runs every 60 s.
               this.timer.scheduleAtFixedRate(this.memoryMonitorTask, 0L, 10000L);
               this.timer.scheduleAtFixedRate(this.logTask, 0L, 1000L);
               this.timer.scheduleAtFixedRate(this.schedulerTask, 0L, 1000L);
               this.timer.scheduleAtFixedRate(this.configuratorPollTask, 0L, 5001L);
               this.timer.scheduleAtFixedRate(this.storeTask, 5000L, 60000L);
               // For firmware 19028 a pulse counter on analog channel 0 starts after 10 s and runs
               // every second.
               if (DeviceConfig.firmwareVersion == 19028 && this.pulseCounterTask == null) {
                  this.pulseCounterTask = new PulseCounterTask(1, ChannelManager.deviceChannel0);
                  this.timer.scheduleAtFixedRate(this.pulseCounterTask, 10000L, 1000L);
               }

               if (DeviceConfig.deviceType == 21) {
                  // The fuel monitor exists only for device type 21 and then runs every second
                  // after a 1 s delay.
                  this.timer.scheduleAtFixedRate(periodicTask, 1000L, 1000L);
               }

               DeviceConfig.startWellController();
               // The start-up event reaches only the USB configurator, because no TCP configurator
               // exists yet at this point.
               logEvent(1, "SYSTEM", "CORE", "Start up.");
               state = 1000;
               break;
            // Supervision pass: logs the network and identity lines, then checks that the core
            // threads are still alive.
            case 1000:
               log(describeModemState(0), 0);
               sleep(1L);
               log(describeModemState(1), 0);
               // If the modem, watchdog, slave or USB configurator thread has ended, the device is
               // reset with code 3 instead of restarting the thread.
               if (!modem.isAlive() || !watchdog.isAlive() || !slave.isAlive() || !seaConfiguratorUsb.isAlive()) {
                  log(new StringBuffer("alive? modem=").append(modem.isAlive()).append("wdg=")
                        .append(watchdog.isAlive()).append("slave=").append(slave.isAlive())
                        .append("seacfg=").append(seaConfiguratorUsb.isAlive()).toString(), 4);
                  Watchdog.resetDevice(3);
               }

               // A dead protocol proxy leads to reset code 4; the null check skips device types
               // that have no proxy.
               if (protocolProxy != null && !protocolProxy.isAlive()) {
                  Watchdog.resetDevice(4);
               }

               if (DeviceConfig.firmwareVersion == 19017) {
                  PassageTracker.purgeStale();
               }

               // Waits about 20 s between supervision passes; requestStop() can end the wait early
               // through its interrupt.
               idle(20000L);
               break;
            case 2000:
               this.shutdown();
               break;
            case 9999:
               running = false;
               break;
            // An unknown state restarts the whole sequence from state 0.
            default:
               state = 0;
            }
         } catch (Exception e) {
            log(new StringBuffer("[EXCEPTION] - ").append(e.toString()).toString(), 2);
            e.printStackTrace();

            try {
               sleep(500L);
            } catch (Exception ignored) {
               ;
            }
         }

         // Skipped after shutdown(), because shutdown() has already cleared running, so the loop
         // exits instead of entering state 2000 again.
         if (stopRequested && running) {
            state = 2000;
         }
      }

      if (this.pulseCounterTask != null) {
         this.pulseCounterTask.release();
         this.pulseCounterTask = null;
      }

      log("Thread finished.", 0);
   }

   /**
    * Stops everything in a fixed order: timer tasks, I/O managers, worker threads one by one,
    * pending values, then the AT channels. Each worker stop has its own try so one failure does
    * not block the rest. Each stopped worker is recorded for the liveness wait.
    */
   private void shutdown() {
      Vector stoppedThreads = new Vector();

      log("Machine stop.", 4);
      logEvent(1, "SYSTEM", "CORE", "Shutdown.");
      log("- Timer1(Info, UserLoger, EventScheduler)", 4);
      // Pending records are flushed before the timer is cancelled, because cancelling stops the
      // log task from running again. The log task exists only once state 10 has run.
      if (this.logTask != null) {
         this.logTask.forceRotate();
      }
      if (this.timer != null) {
         this.timer.cancel();
      }

      log("- AIn, AOut, DIn, DOut", 4);
      // Only the counter manager and digital-input manager need explicit stopping here; the analog
      // and output references are simply dropped.
      if (cntManager != null) {
         cntManager.stopTicking();
         cntManager = null;
      }

      aInManager = null;
      dOutManager = null;
      if (dInManager != null) {
         dInManager.closePort();
      }

      dInManager = null;
      log("Stopping threads:", 4);
      // The well controller is stopped before the worker threads so it cannot act on subsystems
      // that are being stopped.
      DeviceConfig.stopWellController();

      try {
         if (watchdog != null) {
            log("- Watchdog", 4);
            watchdog.stopWatchdog();
            stoppedThreads.addElement(watchdog);
         }
      } catch (Exception e) {
         ;
      }

      try {
         if (slave != null) {
            log("- Slave", 4);
            slave.stopWorker();
            stoppedThreads.addElement(slave);
         }
      } catch (Exception e) {
         ;
      }

      try {
         if (reporterMqtt != null) {
            log("- ReporterMqtt2", 4);
            reporterMqtt.stopWorker();
            stoppedThreads.addElement(reporterMqtt);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (reporterCml != null) {
            log("- ReporterCml", 4);
            reporterCml.stopWorker();
            stoppedThreads.addElement(reporterCml);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (seaConfiguratorTcp != null) {
            log("- SeaConfigurator via TCP", 4);
            seaConfiguratorTcp.shutdown();
            stoppedThreads.addElement(seaConfiguratorTcp);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (seaConfiguratorUsb != null) {
            log("- SeaConfigurator via USB", 4);
            seaConfiguratorUsb.shutdown();
            stoppedThreads.addElement(seaConfiguratorUsb);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (reporterHttp != null) {
            log("- ReporterHttp", 4);
            reporterHttp.stopWorker();
            stoppedThreads.addElement(reporterHttp);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (protocolProxy != null) {
            log("- ProtocolProxy", 4);
            protocolProxy.stopRunning();
            stoppedThreads.addElement(protocolProxy);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (modbusMaster != null) {
            log("- ModbusMaster", 4);
            modbusMaster.stopPolling();
            stoppedThreads.addElement(modbusMaster);
         }
      } catch (Exception e) {
         ;
      }

      try {
         if (messageProcessing != null) {
            log("- MessageProcessing", 4);
            messageProcessing.stopWorker();
            stoppedThreads.addElement(messageProcessing);
         }
      } catch (Exception e) {
         ;
      }

      try {
         if (eventProcessing != null) {
            log("- EventProcessing", 4);
            eventProcessing.stopLoop();
            stoppedThreads.addElement(eventProcessing);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (modem != null) {
            log("- Modem", 4);
            modem.stopModem();
            stoppedThreads.addElement(modem);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (serialConsole != null) {
            log("- Dai", 4);
            serialConsole.stopThread();
            stoppedThreads.addElement(serialConsole);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      try {
         if (mux != null) {
            log("- Mux0", 4);
            mux.shutdown();
            stoppedThreads.addElement(mux);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Flushes values still pending in the last-value store after the workers are told to stop,
      // since the store's timer task no longer runs.
      try {
         log("- storeWaitValues", 4);
         LastValueStore.flushPending(true);
      } catch (Exception e) {
         e.printStackTrace();
      }

      log("Waiting for all threads to die ...", 4);
      boolean allStopped = false;
      long waitStart = Clock.now();

      // poll the stopped threads for at most 10 s
      while(!allStopped && !Clock.hasElapsed(waitStart, 10000L)) {
         boolean anyAlive = false;

         Enumeration threads = stoppedThreads.elements();
         while (threads.hasMoreElements()) {
            Thread thread;
            if ((thread = (Thread)threads.nextElement()).isAlive()) {
               anyAlive = true;
               log(new StringBuffer().append(thread.getClass()).append(" is ALIVE").toString(), 4);
            }
         }

         if (anyAlive) {
            log("  wait ...", 4);

            try {
               sleep(300L);
            } catch (InterruptedException e) {
               ;
            }
         } else {
            allStopped = true;
         }
      }

      log("Releasing AT Channels", 4);
      log("- ATC", 4);

      // Channel C is closed first, before channel A is used for the final stdout setting.
      try {
         this.atChannelC.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      log("- ATA1", 4);
      // Stdout is pointed back at USB1 while channel A is still open, then the channel is closed.
      configureStdout(this.atChannelA, "USB1");
      log("- ATA2", 4);

      try {
         this.atChannelA.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      log("Stop completed.", 4);
      // Setting running false and state 9999 ends the run loop right after this method returns.
      running = false;
      state = 9999;
   }

   /**
    * An interrupt from requestStop() is swallowed here so that the run loop reaches its stop check
    * normally.
    */
   private static void idle(long millis) {
      try {
         sleep(20000L);
      } catch (InterruptedException e) {
         ;
      }
   }

   /**
    * Logs at level 0 so the banner is printed whatever the log level is.
    */
   private static void logAll(Vector lines) {
      for(int i = 0; i < lines.size(); ++i) {
         log((String)lines.elementAt(i), 0);
      }

   }

   /**
    * Builds one of two status lines: kind 0 gives network and credit state, kind 1 gives modem and
    * device identity, and any other value gives "-".
    */
   private static String describeModemState(int kind) {
      StringBuffer text = new StringBuffer();
      ModemController modemState = ModemController.getInstance();
      String prefix = "";
      switch(kind) {
      case 0:
         // Registration status 1 and 5 have names here; any other value is printed raw, for
         // example "NOT REGISTERED (+CREG=2)".
         if (modemState.registrationStatus == 1) {
            text.append(prefix).append("REGISTERED");
         } else if (modemState.registrationStatus == 5) {
            text.append(prefix).append("ROAMING");
         } else {
            text.append(prefix).append("NOT REGISTERED (+CREG=").append(modemState.registrationStatus).append(")");
         }

         text.append(", ");
         text.append("Operator: \"").append(modemState.operatorName).append("\" (").append(modemState.mobileCountryCode).append(", ").append(modemState.mobileNetworkCode).append("), ");
         text.append("Signal: ").append(modemState.signalStrength).append("%, ");
         text.append("Date: ").append(new Date().toString()).append(", ");
         PriceParser credit = PriceParser.getInstance();
         // Remaining time is converted with integer division, so 65432 ms is shown as "check in
         // 65s".
         text.append("Credit: ").append(credit.formatPrice(false)).append(" (check in ").append(credit.getRemainingMillis() / 1000L).append("s)");
         break;
      case 1:
         text.append(prefix).append("  ");
         text.append(modemState.modelName).append(" ").append(modemState.firmwareVersion).append(" ").append(modemState.imei).append(" ");
         text.append(DeviceConfig.deviceName).append(" " + Main.PRODUCT_VERSION).append(" ");
         text.append(DeviceConfig.deviceCode);
         break;
      default:
         text.append(prefix).append("-");
      }

      return text.toString();
   }

   /**
    * Sends the AT command that chooses the stdout target; AT errors and an unusable port are
    * ignored so that logging setup never stops the start or the shutdown.
    */
   private static void configureStdout(ModemPort port, String target) {
      try {
         port.sendRaw(new StringBuffer("at^scfg=\"Userware/Stdout\",\"").append(target).append("\"\r").toString());
      } catch (ATException e) {
         ;
      } catch (IllegalStateException e) {
         ;
      }

   }

   @Override
   public final void onModemEvent(ModemEvent event) {
      // Types 0, 1, 10 and 11 log call-in, SMS-in, call-out and SMS-out traffic; 12 and 13 report
      // errors; other types are only logged as unhandled.
      switch(event.type) {
      case 0:
         // A call from the configured configurator number opens a TCP configurator session instead
         // of being treated as a user call.
         if (event.address.equals(DeviceConfig.gprs.configuratorNumber)) {
            log("Configurator has contacted me ---> going to establish GPRS connection.", 4);
            startSeaConfiguratorTcp();
            break;
         }

         FileLogger.getInstance().addRecord(5, new StringBuffer("'").append(event.address).toString(), "-");
         logEvent(1, "CALL-IN", event.address, "");

         try {
            // Firmware 19017 hands user calls to PassageTracker and skips the user and group
            // checks below.
            if (DeviceConfig.firmwareVersion == 19017) {
               PassageTracker.onUserEvent(event);
               return;
            }

            // 255 marks an unknown caller; a user counts only when found, not empty and with
            // permissions above zero.
            int userId = 255;
            UserEntry user;
            if ((user = DeviceConfig.findUserByCode(event.address)) != null && !user.isEmpty() && user.permissions > 0) {
               userId = user.index;
            }

            if (userId == 255) {
               // Unknown callers are rejected unless general flag bit 8 is set; then event 4863 is
               // posted, which equals 255 | 4608, the user-event code with the unknown index.
               if ((DeviceConfig.general.flags & 8) == 0) {
                  log(new StringBuffer("User '").append(event.address).append("' denied.").toString(), 4);
                  return;
               }

               EventDispatcher.getInstance().postEvent(4863);
               return;
            }

            // The user event carries the index in the low bits: user 3 gives 3 | 4608 = 4611. Bit
            // 8 in the user's flags suppresses only this event, not the group events.
            if ((user.flags & 8) == 0) {
               EventDispatcher.getInstance().postEvent(userId | 4608);
            }

            // Group members are compared by equality with a TaggedValue holding the caller's
            // index.
            TaggedValue tag;
            (tag = new TaggedValue()).index = userId;

            // raise an event for every active group the caller belongs to
            for(int groupIndex = 0; groupIndex < DeviceConfig.groups.size(); ++groupIndex) {
               UserGroup group = (UserGroup)DeviceConfig.groups.elementAt(groupIndex);
               if (!group.isEmpty() && (group.flags & 8) == 0) {
                  for(int memberIndex = 0; memberIndex < group.members.length; ++memberIndex) {
                     // Posts groupIndex | 21504 for each matching member, for example group 2
                     // gives 21506; a group listing the caller twice posts twice. Groups that are
                     // empty or have flag bit 8 set are skipped.
                     if (group.members[memberIndex].equals(tag)) {
                        EventDispatcher.getInstance().postEvent(groupIndex | 21504);
                     }
                  }
               }
            }
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         break;
      case 1:
         // SMS text is escaped for the configurator event, but the file log record receives it
         // unescaped.
         logEvent(1, "SMS-IN", event.address, TextFormat.escape(event.text));
         FileLogger.getInstance().addRecord(3, new StringBuffer("'").append(event.address).toString(), event.text);
         break;
      case 10:
         logEvent(1, "CALL-OUT", event.address, event.text);
         FileLogger.getInstance().addRecord(6, new StringBuffer("'").append(event.address).toString(), event.text);
         break;
      case 11:
         logEvent(1, "SMS-OUT", event.address, TextFormat.escape(event.text));
         FileLogger.getInstance().addRecord(4, new StringBuffer("'").append(event.address).toString(), event.text);
         break;
      case 12:
         logEvent(3, "ERROR", event.address, "CALL-OUT, Invalid destination address");
         break;
      case 13:
         logEvent(3, "GSM", "SIM", event.text);
         break;
      default:
         log(new StringBuffer("Unservice modem event: ").append(event).toString(), 4);
      }

   }

   /**
    * Sends the event to each configurator that exists, USB and TCP.
    */
   private static void logEvent(int level, String category, String source, String text) {
      if (seaConfiguratorUsb != null) {
         seaConfiguratorUsb.pushEvent(level, category, source, text);
      }

      if (seaConfiguratorTcp != null) {
         seaConfiguratorTcp.pushEvent(level, category, source, text);
      }

   }

   /**
    * Any existing TCP configurator is shut down first, so at most one TCP session is referenced at
    * a time.
    */
   public static void startSeaConfiguratorTcp() {
      if (seaConfiguratorTcp != null) {
         log("[WARNING] - previous instance of SeaConfigurator for TCP exists -> stopping it.", 4);
         seaConfiguratorTcp.shutdown();
         seaConfiguratorTcp = null;
      }

      (seaConfiguratorTcp = new ConfiguratorThread(1)).begin();
   }

   /**
    * Keeps a living session when keepAlive() returns true; otherwise a session that is dead or
    * cannot be kept is replaced by a new one.
    */
   public static void restartSeaConfiguratorTcp() {
      if (seaConfiguratorTcp != null && seaConfiguratorTcp.isAlive()) {
         if (seaConfiguratorTcp.keepAlive()) {
            return;
         }

         seaConfiguratorTcp.shutdown();
      }

      log("Restarting thread SeaConfigurator-tcp", 4);
      (seaConfiguratorTcp = new ConfiguratorThread(1)).begin();
   }

   /**
    * Sends the pin-22 command and ignores an AT failure so that start-up continues.
    */
   private static void enableScpin22(ModemPort port) {
      try {
         port.sendCommand("AT^SCPIN=1,22,1,1");
      } catch (ATException e) {
         ;
      }

   }

   /**
    * Sends the pin-16 command and ignores an AT failure so that start-up continues.
    */
   private static void sendScpinOff(ModemPort port) {
      try {
         port.sendCommand("at^scpin=1,16,1,0");
      } catch (ATException e) {
         ;
      }

   }

   /**
    * Sends the same pin-16 command for device types 10 and 22; failures are ignored here as well.
    */
   private static void sendScpinOffRetry(ModemPort port) {
      try {
         port.sendCommand("at^scpin=1,16,1,0");
      } catch (ATException e) {
         ;
      }

   }
}
