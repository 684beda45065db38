package unnamed;

/**
 * Readings from one IO exchange. rangeA and rangeB stay null unless the reply was long enough.
 */
public final class IoState {
    public int flags;
    public int inputs;
    public int outputs;
    public int analog;
    public float voltage;
    public int counter;
    public float current;
    public float power;
    public float temperature;
    public float level;
    public CounterPosition rangeA;
    public CounterPosition rangeB;
    public long extra;
}
