/*
 * Keeps the analog inputs built from the device configuration and routes incoming readings to
 * them. Configuration phase B rebuilds two lookups: one from source key to the inputs reading that
 * key, one from point id to input. Each input is also registered with ElementManager and the slave
 * threads, and the calibration cache is cleared. Phase C derives the device channel keys from the
 * serial connection at address 247. setValue and setRawValue decode a reading by input type and
 * pass it, with a lazily loaded calibration, to every input on that key. One shared instance comes
 * from getInstance, which also registers it for configuration callbacks.
 */
package com.dornelia.config;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.AnalogInput;
import unnamed.AnalogPoint;
import unnamed.ATException;
import unnamed.CalibrationData;
import unnamed.CalibrationKey;
import unnamed.ConnectionOwner;
import unnamed.CounterTask;
import unnamed.HexFormat;
import unnamed.IdentityConverter;
import unnamed.MessageException;
import unnamed.ModemPort;
import unnamed.SlaveProtocolThread;
import unnamed.SlaveThread;
import unnamed.TimeoutManager;
import unnamed.UnitConverter;
import unnamed.Utils;

public final class ChannelManager implements ConfigListener {

    /**
     * Fixed keys built in the static block from the arguments (3, 0, 2, n), differing only in the
     * last argument.
     */
    public static final CalibrationKey channel0;
    public static final CalibrationKey channel1;
    public static final CalibrationKey channel3;
    public static final CalibrationKey channel4;
    public static final CalibrationKey channel5;
    public static final CalibrationKey channel6;
    public static final CalibrationKey channel7;
    public static final CalibrationKey channel8;
    public static final CalibrationKey channel9;
    public static final CalibrationKey channel10;
    public static final CalibrationKey channel11;
    public static final CalibrationKey channel12;
    public static final CalibrationKey channel13;
    /**
     * Null until onConfigChangedPhaseC builds them from the slave index it finds for address 247.
     */
    public static CalibrationKey deviceChannel0;
    public static CalibrationKey deviceChannel1;
    public static CalibrationKey deviceChannel2;
    public static CalibrationKey deviceChannel3;
    public static CalibrationKey deviceChannel4;
    public static CalibrationKey deviceChannel5;
    public static CalibrationKey deviceChannel6;
    public static CalibrationKey deviceStatusChannel;
    private static ChannelManager instance;
    private static int logLevel;
    /**
     * Maps a CalibrationKey to a Vector of AnalogInput, because several inputs can read the same
     * source; replaced as a whole in phase B.
     */
    public Hashtable handlersByAddress;
    /**
     * Maps an Integer point id to its AnalogInput; a later input with the same id replaces an
     * earlier one.
     */
    public Hashtable channelsByIndex;
    /**
     * Cache of CalibrationData per CalibrationKey, filled on first reading and emptied on every
     * phase B.
     */
    public Hashtable calibrations;
    private Timer timer;
    private ModemPort modem;
    /**
     * Scheduled by schedule and incremented by poll.
     */
    private CounterTask counterTask;

    public ChannelManager() {
        modem = null;
        handlersByAddress = new Hashtable();
        channelsByIndex = new Hashtable();
        calibrations = new Hashtable();
        counterTask = new CounterTask();
    }

    /**
     * The first call creates the instance and registers it with DeviceConfig, so configuration
     * callbacks reach only this one object; the static getName and describe also read through it.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            instance = new ChannelManager();
            DeviceConfig.registerListener(instance);
        }
        return instance;
    }

    /**
     * logLevel is set to 4 in the static block, so every call in this class, at level 2 or 4, is
     * printed.
     */
    private static void log(String message, int level) {
        if (logLevel >= level) {
            Utils.log("@AInManager", message);
        }
    }

    /**
     * The timer is kept because phase B hands it to every AnalogInput it builds, so this should
     * run before the first configuration change; counterTask starts after 1000 ms and repeats at
     * the MSECS_PER_MIN period.
     */
    public final void schedule(Timer timer) {
        this.timer = timer;
        timer.scheduleAtFixedRate(counterTask, 1000L, TimeoutManager.MSECS_PER_MIN);
    }

    /**
     * Phase B sends commands through this port on device types 10 and 22, so it must be set before
     * then.
     */
    public final void setCommandPort(ModemPort port) {
        modem = port;
    }

    /**
     * Returns "?" when no input has this point id.
     */
    public static String getName(int index) {
        AnalogInput input = (AnalogInput) instance.channelsByIndex.get(new Integer(index));
        return input == null ? "?" : input.config.name;
    }

    public static String describe(int index) {
        AnalogInput input = (AnalogInput) instance.channelsByIndex.get(new Integer(index));
        return input == null ? "?" : input.getValueText().toString();
    }

    public final void setValue(CalibrationKey address, double value) {
        setValue(address, value, -1);
    }

    /**
     * Does nothing when no input reads this key; otherwise each input on the key gets the same
     * value, status and calibration.
     */
    public final void setValue(CalibrationKey address, double value, int status) {
        Vector v = (Vector) handlersByAddress.get(address);
        if (v == null) {
            return;
        }

        CalibrationData c = (CalibrationData) calibrations.get(address);
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            AnalogInput input = (AnalogInput) e.nextElement();
            // The calibration is loaded once, using the type of the first input on the key, and is
            // then reused for the other inputs and for later readings until phase B clears the
            // cache.
            if (c == null) {
                c = new CalibrationData(address, input.config.type);
                c.load();
                calibrations.put(address, c);
            }

            input.update(value, status, c);
        }
    }

    /**
     * raw holds 16-bit words; how many are read, and in which order, depends on the input type, so
     * one reading can give different values to inputs of different types on the same key.
     */
    public final void setRawValue(CalibrationKey address, int[] raw) {
        Vector v = (Vector) handlersByAddress.get(address);
        if (v == null) {
            return;
        }

        CalibrationData c = (CalibrationData) calibrations.get(address);
        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            AnalogInput input = (AnalogInput) e.nextElement();
            if (c == null) {
                c = new CalibrationData(address, input.config.type);
                c.load();
                calibrations.put(address, c);
            }

            double value;
            switch (input.config.type) {
                // Example: raw[0] = 65535 is at least 32768, so it becomes 65535 - 65536 = -1.
                case 51: // signed 16-bit
                    value = raw[0];
                    if (value >= 32768L) {
                        value -= 65536L;
                    }
                    break;

                // Example: raw = {0x0001, 0x0002} gives 0x00020001 = 131073.
                case 52: // unsigned 32-bit, low word first
                    value = ((long) raw[0] | raw[1] << 16) & 0xffffffffL;
                    break;

                case 53: // unsigned 32-bit, high word first
                    value = ((long) raw[1] | raw[0] << 16) & 0xffffffffL;
                    break;

                case 54: // signed 32-bit, low word first
                    value = ((long) raw[0] | raw[1] << 16);
                    if (value >= 0x80000000L) {
                        value -= 0x100000000L;
                    }
                    break;

                case 55: // signed 32-bit, high word first
                    value = ((long) raw[1] | raw[0] << 16);
                    if (value >= 0x80000000L) {
                        value -= 0x100000000L;
                    }
                    break;

                // Each word is widened to long before shifting, so the shifts by 32 and 48 keep
                // the upper words.
                case 58: // 64-bit, low word first
                    value = (long) raw[0] | (long) raw[1] << 16 | (long) raw[2] << 32 | (long) raw[3] << 48;
                    break;

                case 59: // 64-bit, high word first
                    value = (long) raw[3] | (long) raw[2] << 16 | (long) raw[1] << 32 | (long) raw[0] << 48;
                    break;

                // The two words form the IEEE 754 bit pattern; for example raw = {0x0000, 0x3F80}
                // gives 0x3F800000, which is 1.0.
                case 60: // float, low word first
                    value = Float.intBitsToFloat(raw[0] | raw[1] << 16);
                    break;

                case 61: // float, high word first
                    value = Float.intBitsToFloat(raw[1] | raw[0] << 16);
                    break;

                case 64: // unsigned 48-bit, low word first
                    value = ((long) raw[0] | (long) raw[1] << 16 | (long) raw[2] << 32) & 0xffffffffffffL;
                    break;

                case 65: // unsigned 48-bit, high word first
                    value = ((long) raw[2] | (long) raw[1] << 16 | (long) raw[0] << 32) & 0xffffffffffffL;
                    break;

                // Bit 47 is the sign of the 48-bit value, and when it is set the top 16 bits are
                // filled with ones; for example raw = {0xFFFF, 0xFFFF, 0xFFFF} becomes -1.
                case 66: { // signed 48-bit, low word first
                    long bits = (long) raw[0] | (long) raw[1] << 16 | (long) raw[2] << 32;
                    if ((bits & 0x800000000000L) != 0L) {
                        bits |= 0xffff000000000000L;
                    }
                    value = bits;
                    break;
                }

                case 67: { // signed 48-bit, high word first
                    long bits = (long) raw[2] | (long) raw[1] << 16 | (long) raw[0] << 32;
                    if ((bits & 0x800000000000L) != 0L) {
                        bits |= 0xffff000000000000L;
                    }
                    value = bits;
                    break;
                }

                // Any other type uses the first word as it is.
                default:
                    value = raw[0];
                    break;
            }

            // Raw readings carry no status of their own, so they pass -1, as the two-argument
            // setValue does.
            input.update(value, -1, c);
        }
    }

    /**
     * Unlike getName and describe, an unknown point id here raises a MessageException instead of
     * giving a placeholder.
     */
    public final AnalogInput getHandler(int index) throws MessageException {
        AnalogInput input = (AnalogInput) channelsByIndex.get(new Integer(index));
        if (input == null) {
            throw new MessageException((new StringBuffer()).append("Index A").append(index).append(" not found.").toString());
        } else {
            return input;
        }
    }

    /**
     * Calls setStart(129, -1) on every input reading this key and does nothing if no input reads
     * it.
     */
    public final void refresh(CalibrationKey address) {
        Vector v = (Vector) handlersByAddress.get(address);
        if (v == null) {
            return;
        }

        Enumeration e = v.elements();
        while (e.hasMoreElements()) {
            AnalogInput input = (AnalogInput) e.nextElement();
            input.setStart(129, -1);
        }
    }

    /**
     * Nothing to do in phase A; the rebuild happens in phase B, after it.
     */
    public final void onConfigChangedPhaseA() {
    }

    /**
     * The new lookups are built in local tables and only swapped in at the end, so setValue and
     * setRawValue keep using the old set until then.
     */
    public final void onConfigChangedPhaseB() {
        Hashtable addresses = new Hashtable();
        Hashtable users = new Hashtable();

        for (int i = 0; i < DeviceConfig.contactsT.size(); i++) {
            AnalogInput p = new AnalogInput((AnalogPoint) DeviceConfig.contactsT.elementAt(i), timer, DeviceConfig.getDecimalSeparator());
            CalibrationKey address = p.config.source;
            Vector v = (Vector) addresses.get(p.config.source);
            if (v == null) {
                v = new Vector();
                addresses.put(address, v);
            }

            v.addElement(p);
            // Registration with ElementManager uses the same point id as the index table.
            users.put(new Integer(p.config.pointId), p);
            ElementManager.getInstance().register(p.config.pointId, p);
            // On device types 10 and 22, only an input reading channel1 sends a hardware command,
            // and which one it sends depends on whether its type is 0, 32 or 33; a failed command
            // is logged and the loop goes on with the next input.
            if (DeviceConfig.deviceType == 10 || DeviceConfig.deviceType == 22) {
                if (p.config.source.equals(channel1)) {
                    try {
                        boolean mcuTemperature = p.config.type == 0 || p.config.type == 32 || p.config.type == 33;
                        if (mcuTemperature) {
                            modem.sendCommand("at^ssio=16,1");
                        } else {
                            modem.sendCommand("at^ssio=16,0");
                        }
                    } catch (ATException ex) {
                        log((new StringBuffer()).append("[EXCEPTION] - cannot set HW for A").append(p.config.pointId).append(" (type=").append(p.config.type).append(") - ").append(ex.getMessage()).toString(), 2);
                    }
                }
            }
            SlaveThread.create().handleRequest(address, p.config.type);
            // On device type 18 the input type is mapped for SlaveProtocolThread: 10 to 2, 20 to
            // 1, 30 to 4, 31 to 5, 0 to 3, and any other type to 1.
            if (DeviceConfig.deviceType == 18) {
                SlaveProtocolThread spt = SlaveProtocolThread.getInstance();
                int type = 1;
                switch (p.config.type) {
                    case 10:
                        type = 2;
                        break;

                    case 20:
                        type = 1;
                        break;

                    case 30:
                        type = 4;
                        break;

                    case 31:
                        type = 5;
                        break;

                    case 0:
                        type = 3;
                        break;
                }
                spt.setChannelType(p.config.source, type);
            }
        }

        handlersByAddress = addresses;
        channelsByIndex = users;
        // Clearing the cache makes each key's calibration reload on its next reading, using the
        // type of the new inputs.
        calibrations = new Hashtable();
    }

    /**
     * Finds the slave index of the serial so at address 247, or keeps -1 if there is none, and
     * builds the device channel keys from it.
     */
    public final void onConfigChangedPhaseC() {
        int slaveIndex = -1;
        for (int i = 0; i < DeviceConfig.serials.size(); i++) {
            ConnectionOwner owner = (ConnectionOwner) DeviceConfig.serials.elementAt(i);
            // The first serial whose address or altAddress is 247 wins.
            if (owner.address == 247 || owner.altAddress == 247) {
                slaveIndex = owner.slaveIndex;
                log("index=" + String.valueOf(slaveIndex), 4);
                break;
            }
        }

        // The status key is built even when no serial matched, and then uses slave index -1; on a
        // device that is not basic, the seven device channel keys keep their earlier values, which
        // are null at startup.
        deviceStatusChannel = new CalibrationKey(4, slaveIndex, 2, 99);
        if (DeviceConfig.isBasicDevice()) {
            deviceChannel0 = new CalibrationKey(4, slaveIndex, 2, 0);
            deviceChannel1 = new CalibrationKey(4, slaveIndex, 2, 1);
            deviceChannel2 = new CalibrationKey(4, slaveIndex, 2, 2);
            deviceChannel3 = new CalibrationKey(4, slaveIndex, 2, 3);
            deviceChannel4 = new CalibrationKey(4, slaveIndex, 2, 4);
            deviceChannel5 = new CalibrationKey(4, slaveIndex, 2, 5);
            deviceChannel6 = new CalibrationKey(4, slaveIndex, 2, 6);
        }
    }

    /**
     * An empty command lists the cache, five or more tokens write a calibration, and one to four
     * tokens erase one; the first token is the point id.
     */
    public final void handleCalibrationCommand(String command) {
        Vector tokens = HexFormat.split(command);
        if (tokens.isEmpty()) {
            if (calibrations.isEmpty()) {
                log("OK - none", 4);
                return;
            }

            CalibrationData c;
            // Each entry logs two lines, its stored text from the loop body and then a summary
            // from the loop's update step.
            for (Enumeration e = calibrations.keys(); e.hasMoreElements(); log((new StringBuffer()).append("cal A").append(c.key.index).append(": ").append(c.valid ? "ok" : "invalid").append(" | ").append(c.rawLow).append("->").append(HexFormat.format(c.calibratedLow, 1)).append(" | ").append(c.rawHigh).append("->").append(HexFormat.format(c.calibratedHigh, 1)).append(" | C=").append(c.slope).toString(), 4)) {
                c = (CalibrationData) calibrations.get(e.nextElement());
                log((new StringBuffer()).append("cal A").append(c.key.index).append(": ").append(c.line).toString(), 4);
            }

            log("OK", 4);
            return;
        }

        if (tokens.size() > 0) {
            int index = Integer.parseInt((String) tokens.elementAt(0));
            AnalogInput input = (AnalogInput) channelsByIndex.get(new Integer(index));
            // The converter is chosen from the input type and the device type and is used only
            // when a calibration line is parsed.
            UnitConverter converter = input == null ? IdentityConverter.getInstance() : Utils.createHandler(input.config.type, DeviceConfig.deviceType);
            if (input == null) {
                log((new StringBuffer()).append("Index A").append(index).append(" not found.").toString(), 4);
                return;
            }
            CalibrationKey address = input.config.source;
            // The new calibration is parsed from the whole command, saved, and then put in the
            // cache, so the next reading uses it straight away.
            if (tokens.size() >= 5) {
                CalibrationData c = new CalibrationData(address, input.config.type);
                try {
                    c.parseLine(command, converter);
                    c.save();
                    calibrations.put(address, c);
                    log((new StringBuffer()).append("OK - write calibration for A").append(index).toString(), 4);
                    return;
                } catch (NumberFormatException e) {
                    log((new StringBuffer()).append("[EXCEPTION] while parsing configuration for A").append(index).toString(), 4);
                    return;
                }
            } else {
                // Erasing removes both the cached entry and the stored one, so the next reading on
                // this key loads whatever CalibrationData.load finds.
                calibrations.remove(address);
                CalibrationData.eraseCalibration(address);
                log((new StringBuffer()).append("OK - erase calibration for A").append(index).append(" ").append(address.toString()).toString(), 4);
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Adds a count to counterTask, which the timer runs on its own schedule.
     */
    public final void poll() {
        counterTask.increment();
    }

    static {
        // The device channel keys start as null, and logLevel 4 lets every message in this class
        // through.
        channel0 = new CalibrationKey(3, 0, 2, 0);
        channel1 = new CalibrationKey(3, 0, 2, 1);
        channel3 = new CalibrationKey(3, 0, 2, 3);
        channel4 = new CalibrationKey(3, 0, 2, 4);
        channel5 = new CalibrationKey(3, 0, 2, 5);
        channel6 = new CalibrationKey(3, 0, 2, 6);
        channel7 = new CalibrationKey(3, 0, 2, 7);
        channel8 = new CalibrationKey(3, 0, 2, 8);
        channel9 = new CalibrationKey(3, 0, 2, 9);
        channel10 = new CalibrationKey(3, 0, 2, 10);
        channel11 = new CalibrationKey(3, 0, 2, 11);
        channel12 = new CalibrationKey(3, 0, 2, 12);
        channel13 = new CalibrationKey(3, 0, 2, 13);
        new CalibrationKey(3, 0, 2, 21);
        new CalibrationKey(3, 0, 2, 22);
        deviceChannel0 = null;
        deviceChannel1 = null;
        deviceChannel2 = null;
        deviceChannel3 = null;
        deviceChannel4 = null;
        deviceChannel5 = null;
        deviceChannel6 = null;
        deviceStatusChannel = null;
        instance = null;
        logLevel = 4;
    }
}
