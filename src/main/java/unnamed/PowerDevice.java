/*
 * Drives a power-metering I2C device at bus address 0x58 and keeps a persistent energy total. The
 * constructor restores the energy offset and last counter from LastValueStore and registers itself
 * with DeviceConfig; stop zeroes the total. readMeasurements polls command 81 and parses voltage,
 * current, power and a raw energy counter. It folds counter wrap-around into energyHigh and saves
 * both values back, and getEnergy sums them. setIo, readOhradnik and shutdown follow the same
 * pattern: write a command, read with 24, then fill public fields from the reply.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.LastValueStore;
import com.dornelia.config.Stoppable;

import java.io.InputStream;
import java.io.OutputStream;

public final class PowerDevice extends I2cClient implements Stoppable {

    private static final int ADDRESS = 0x58;
    /**
     * Store key used together with the fixed second argument below for every load and save of the
     * energy pair.
     */
    private static final int TYPE_BIT = 1000;
    public int ioStatus;
    public int ioMode;
    public int ioInput1;
    public int ioInput2;
    public int ioInput3;
    public int ioInput4;
    public int ohradnikA;
    public int ohradnikB;
    public int ohradnikC;
    public int ohradnikD;
    public int ohradnikE;
    private long lastMeasureTime;
    private int lastSequence;
    private int lastCommand;
    public float voltage;
    public float current;
    public float power;
    /**
     * energyHigh is an offset and energyLow the last raw counter; their sum is the total that
     * getEnergy scales.
     */
    private long energyHigh;
    private long energyLow;
    public float powerFactor;
    public float apparentPower;
    public float frequency;


    public PowerDevice(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
        ioStatus = -1;
        ioMode = -1;
        ioInput1 = -1;
        ioInput2 = -1;
        ioInput3 = -1;
        ioInput4 = -1;
        ohradnikA = -1;
        ohradnikB = -1;
        ohradnikE = -1;

        setAddress(ADDRESS);

        // Element 0 restores the offset and element 1 the last counter, the same order
        // writeOffsetAndLast saves them in.
        double arr[] = LastValueStore.readOffsetAndLast(TYPE_BIT, -16843010);
        energyHigh = (long) arr[0];
        energyLow = (long) arr[1];

        DeviceConfig.registerListener(this);
    }


    public final void setIo(int arg1, int arg2, int arg3, int arg4, int arg5) {
        try {
            writeBuffer[0] = (byte) 16;
            writeBuffer[1] = (byte) arg1;
            // Arguments go out in the order arg1, arg4, arg3, arg2, followed by a fixed 10.
            writeBuffer[2] = (byte) arg4;
            writeBuffer[3] = (byte) arg3;
            writeBuffer[4] = (byte) arg2;
            writeBuffer[5] = (byte) 10;
            writeBuffer[6] = (byte) Checksum.compute(writeBuffer, 0, 6);
            transact(address, writeBuffer, 0, 7);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 24;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0x90) {
                throw new Exception("Invalid response to CMD_IO: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            ioStatus = reader.readByte();
            ioMode = reader.readByte();
            // The byte after ioMode and the byte after the four inputs are read only to advance
            // past them.
            reader.readByte();
            ioInput1 = reader.readWord();
            ioInput2 = reader.readWord();
            ioInput3 = reader.readWord();
            ioInput4 = reader.readWord();
            reader.readByte();
            upTime = reader.readLong();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final synchronized void readMeasurements() {
        try {
            writeBuffer[0] = (byte) 81;
            writeBuffer[1] = (byte) Checksum.compute(writeBuffer, 0, 1);
            transact(address, writeBuffer, 0, 2);
            writeBuffer[0] = (byte) 0;
            // This poll sends 41 instead of 24, and the check below requires at least 41 reply
            // bytes.
            writeBuffer[1] = (byte) 41;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            int sequence = reader.readByte();
            // 0xF0 returns before any check or update, so all measurements keep their last values.
            if (result == 0xF0) {
                return;
            }
            if (result != 0xD1 || response.length < 41) {
                throw new Exception("Invalid response to CMD_IO: "
                        + HexFormat.format(response.data, 0, response.length));
            }

            int command = reader.readByte();
            int size = reader.readByte();
            // A repeated sequence number means this sample was already parsed, so nothing is
            // updated. The first reply counts as new unless its sequence is 0, the field's
            // starting value.
            if (sequence != lastSequence) {
                lastSequence = sequence;
                switch (command) {
                    case 81:
                        // A size below 36 for command 81 throws; any other command value passes
                        // without updating anything.
                        if (size >= 36) {
                            lastMeasureTime = Clock.now();
                            lastCommand = command;
                            voltage = reader.readFloat();
                            current = reader.readFloat();
                            power = reader.readFloat();
                            long energy = reader.readUInt();
                            powerFactor = reader.readFloat();
                            apparentPower = reader.readFloat();
                            frequency = reader.readFloat();
                            // The device counter wrapped around: carry the old value into the offset
                            if (energy < energyLow) {
                                // Example: with energyLow 4000000000 and a new reading of 500,
                                // energyHigh rises by 4000000000, so the sum grows by 500 instead
                                // of dropping.
                                energyHigh += energyLow;
                            }
                            energyLow = energy;
                            // Saved after every accepted sample, so the constructor's next load
                            // resumes from this offset and counter.
                            LastValueStore.writeOffsetAndLast(TYPE_BIT, -16843010, energyHigh, energyLow);
                        } else {
                            throw new Exception("Invalid power measure length: "
                                    + HexFormat.format(response.data, 0, response.length));
                        }
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final synchronized double getEnergy() {
        // The sum is divided by 3600000000, so a combined count of 7200000000 returns 2.0.
        return (energyLow + energyHigh) / 3600000000.0D;
    }

    public final boolean isMeasuring() {
        // True only when the last parsed sample came from command 81 and is less than 3000
        // Clock.now units old. Before any sample, lastCommand is 0 and this is false.
        if (lastCommand == 81 && Clock.now() - lastMeasureTime < 3000L) {
            return true;
        }
        return false;
    }

    /**
     * Sends command 18 and expects a reply starting with 0x92. The next five bytes fill ohradnikA
     * through ohradnikE in order.
     */
    public final void readOhradnik() {
        try {
            writeBuffer[0] = (byte) 18;
            // A bare command byte plus checksum, a two-byte write.
            writeBuffer[1] = (byte) Checksum.compute(writeBuffer, 0, 1);
            transact(address, writeBuffer, 0, 2);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 24;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0x92) {
                throw new Exception("Invalid response to CMD_OHRADNIK: "
                        + HexFormat.format(response.data, 0, response.length));
            }
            ohradnikA = reader.readByte();
            ohradnikB = reader.readByte();
            ohradnikC = reader.readByte();
            ohradnikD = reader.readByte();
            ohradnikE = reader.readByte();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final void shutdown() {
        try {
            writeBuffer[0] = (byte) 49;
            writeBuffer[1] = (byte) 0;
            // This shutdown frame carries 0 and 1 after command 49, four bytes with the checksum,
            // unlike IoBoard's single 255.
            writeBuffer[2] = (byte) 1;
            writeBuffer[3] = (byte) Checksum.compute(writeBuffer, 0, 3);
            transact(address, writeBuffer, 0, 4);
            writeBuffer[0] = (byte) 0;
            writeBuffer[1] = (byte) 24;
            Response response = transact(readAddress, writeBuffer, 0, 2);
            Frame frame = new Frame(response.data, 0, response.length);
            ByteReader reader = new ByteReader(frame);
            int result = reader.readByte();
            if (result != 0xB1) {
                throw new Exception("Invalid response to CMD_SHUTDOWN: "
                        + HexFormat.format(response.data, 0, response.length));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public final synchronized void stop() {
        // Does nothing until readMeasurements has accepted a command-81 sample.
        switch (lastCommand) {
            case 81:
                // Reset the accumulated energy to zero
                energyHigh = -energyLow;
                LastValueStore.writeOffsetAndLast(TYPE_BIT, -16843010, energyHigh, energyLow);
                break;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
