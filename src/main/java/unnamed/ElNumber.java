package unnamed;

/**
 * Number token
 */
public final class ElNumber
    extends ElToken {

  public int intValue;
  public float floatValue;

  /**
   *
   * @param value String
   * @param posStart int
   * @param posEnd int
   */
  public ElNumber(final String value, final int posStart, final int posEnd)
  {
    super(posStart, posEnd);
    this.value = value;
    try
    {
      // Unparsable text leaves the field at 0; both parses are attempted independently, so "1.5"
      // sets only floatValue.
      intValue = Integer.parseInt(this.value);
    }
    catch (Exception e)
    {

    }
    try
    {
      floatValue = Float.parseFloat(this.value);
    }
    catch (Exception e)
    {

    }
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElNumber: value=" + getValue();
  }

}
