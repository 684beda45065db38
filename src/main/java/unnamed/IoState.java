package unnamed;

/**
 * Readings from one IO exchange. x1Count and x2Count stay null unless the reply was long enough.
 */
public final class IoState {
    public int iin;
    public int din;
    public int dout;
    public int analog1Type;
    public float analog1;
    public int analog2Type;
    public float analog2;
    public float batteryVoltage;
    public float inputVoltage;
    public float temperature;
    public CounterPosition x1Count;
    public CounterPosition x2Count;
    public long upTime;
    /** Filled by EspClient.exchangeIo: output/power state bits, clock and wifi/bt state. */
    public int outputState;
    public long rtc;
    public int btState;
}
