/*
 * Holds one analog output value for a SimplePoint. The value is restored from LastValueStore when
 * the entry is built and saved back on each setValue. buildText and formatValue read it under a
 * private lock and render it with HexFormat using config.show, optionally adding units, a ",D"
 * disabled marker and start/end indices. Bit 0 of config.flags marks the entry disabled; setActive
 * changes that bit and writes the flags back through DeviceConfig.
 */
package unnamed;

import com.dornelia.config.DeviceConfig;
import com.dornelia.config.LastValueStore;

public final class ChannelEntry extends IoElement
{
    public SimplePoint config;
    private double value;
    private final Object lock = new Object();

    public ChannelEntry(SimplePoint channel)
    {
        super("B" + channel.pointId, channel.source);
        config = channel;
        startIndex = 0;
        // Restores the last stored output, so the entry reports a value before any setValue call.
        value = LastValueStore.readAnalogOut(config.pointId);
    }

    public final void setValue(double value)
    {
        synchronized (lock)
        {
            // Assignment and persistence happen together under the lock that buildText and
            // formatValue also take, so those formatters see a value only after it has been
            // stored.
            this.value = value;
            LastValueStore.writeAnalogOut(config.pointId, this.value);
        }
    }

    public final int getScaledInt()
    {
        // The cast truncates toward zero: scale 10 and value 2.57 give 25.
        int result = (int) (config.scale * value);
        return result;
    }

    private StringBuffer buildText(boolean isParam)
    {
        StringBuffer result = new StringBuffer(64);
        synchronized (lock)
        {
            result.append(HexFormat.format(value, config.show));
            if (isParam) result.append(config.unitsAfter);
            if (isDisabled()) result.append(",D");
            // The ",E" part appears only for a non-zero startIndex. endIndex follows it directly
            // with no separator, and only when it is not negative: startIndex 3 and endIndex 7
            // give ",E37".
            if (startIndex != 0)
            {
                result.append(",E").append(startIndex);
                if (endIndex >= 0) result.append(endIndex);
            }
        }
        return result;
    }

    /** @param isFull true = full name + value, false is value. */
    public final StringBuffer formatValue(boolean isFull)
    {
        StringBuffer result = new StringBuffer();
        // A disabled entry yields an empty buffer in both forms.
        if (isDisabled()) return result;
        // The full form also needs bit 1 of config.flags to be set; otherwise it is empty too.
        if (isFull && (config.flags & 2) == 0) return result;
        if (isFull && config.name.length() > 0)
            result.append(config.name).append('=');
        synchronized(lock)
        {
            result.append(HexFormat.format(value, config.show));
            if (isFull) result.append(config.unitsAfter);
        }
        return result;
    }

    public final StringBuffer getCommandBuffer()
    { return buildText(false); }

    public final StringBuffer getParamBuffer()
    { return formatValue(true); }

    public final StringBuffer getPayloadBuffer()
    { return buildText(true); }

    public final StringBuffer getSuffixBuffer()
    { return formatValue(false); }

    public final String getParam(int paramIndex)
    {
        if (paramIndex != 0) return null;
        return HexFormat.format(value, config.show);
    }

    public final JsonValue getResult(int paramIndex)
    { return new JsonValue(value); }

    public final String getText(int paramIndex)
    {
        if (paramIndex != 0) return null;
        return config.name + " (" + commandName + ")";
    }

    public final void setActive(boolean active)
    {
        SimplePoint p = config;
        // Bit 0 clear means enabled, so isBusy is true when the entry is active. The bit is
        // flipped only when it disagrees with active, but the flags are written through
        // DeviceConfig on every call.
        boolean isBusy = (p.flags & 1) == 0;
        if (isBusy != active)
        {
            if (active)
                p.flags &= ~1;
            else
                p.flags |=  1;
        }
        DeviceConfig.writeBrickField(p.index, p.flags, 2);
    }

    public final boolean isDisabled()
    {
        boolean result = (config.flags & 1) != 0;
        return result;
    }

    public final boolean isDone()
    {
        // Returns true when bit 0x20 of the flags is clear.
        boolean result = (config.flags & 0x20) == 0;
        return result;
    }
}
