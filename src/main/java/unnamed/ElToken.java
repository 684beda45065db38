package unnamed;

/**
 * Base EL token
 */
public abstract class ElToken {

  /**
   * Set by subclasses; null unless a subclass assigns it.
   */
  protected String value = null;

  /**
   *
   * @param posStart int
   * @param posEnd int
   */
  public ElToken(final int posStart, final int posEnd)
  {
  }

  /**
   *
   * @return String
   */
  public String toString()
  {
    return super.toString();
  }

  /**
   *
   * @return String
   */
  public String getValue()
  {
    return value;
  }

}
