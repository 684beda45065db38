package unnamed;

/**
 * Command delimiter token
 */
public final class ElDelimiterCmd
    extends ElToken
{
  /**
   *
   * @param value String
   * @param posStart int
   */
  ElDelimiterCmd(final String value, final int posStart)
  {
    // Package-private constructor, so only this package can create command delimiters.
    super(posStart, posStart + 1);
    this.value = value;
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElDelimiterCmd: value=" + value;
  }

}
