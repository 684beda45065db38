package unnamed;

/**
 * Delimiter token
 */
public final class ElDelimiter
    extends ElToken
{
  /**
   *
   * @param value String
   * @param posStart int
   */
  public ElDelimiter(final String value, final int posStart)
  {
    // Delimiters are single characters, so the end position is start plus one.
    super(posStart, posStart + 1);
    this.value = value;
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElDelimiter: value=" + value;
  }

  /**
   *
   * @return String
   */
  public final String getValue()
  {
    return value;
  }

}
