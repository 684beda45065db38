package unnamed;

/**
 * Converter for the unity transfer, i.e. a value is passed unchanged.
 */
public final class IdentityConverter extends UnitConverter
{

    /**
     * Single shared instance, created on first call.
     */
    private static IdentityConverter instance;
    public static IdentityConverter getInstance()
    {
        if (instance == null)  instance = new IdentityConverter();
        return instance;
    }

    /**
     * Both directions return the input unchanged.
     */
    final double toPrimary(double value)
    { return value; }

    final double toSecondary(double value)
    { return value; }

}
