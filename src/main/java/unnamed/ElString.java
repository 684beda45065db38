package unnamed;

/**
 * "String" token
 */
public final class ElString
    extends ElToken
{
  private boolean marked;

  /**
   *
   * @param value String
   * @param start int
   * @param end int
   */
  public ElString(final String value, final int start, final int end)
  {
    super(start, end);
    this.value = value;
    this.marked = false;
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElString: value=" + value;
  }

  /**
   *
   * @return String
   */
  public final String getValue()
  {
    return value;
  }

  /**
   *
   * @return boolean
   */
  public final boolean isMarked()
  {
    return marked;
  }

  /**
   *
   * @param v boolean
   */
  public final void setMarked(final boolean v)
  {
    // Ignores the argument: the string always becomes marked and can never be unmarked.
    marked = true;
  }

}
