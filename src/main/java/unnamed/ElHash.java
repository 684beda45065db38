package unnamed;

/**
 * Hash token
 */
public final class ElHash
    extends ElToken
{
  /**
   *
   * @param value String
   * @param posStart int
   */
  public ElHash(final String value, final int posStart)
  {
    // Treated as a one-character token at posStart.
    super(posStart, posStart + 1);
    this.value = value;
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElHash: value=" + value;
  }


}
