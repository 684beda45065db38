package unnamed;

/**
 * "String" token
 */
public final class ElString
    extends ElToken
{
  private boolean quoted;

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
    this.quoted = false;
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
  public final boolean isQuoted()
  {
    return quoted;
  }

  /**
   *
   * @param v boolean
   */
  public final void setQuoted(final boolean v)
  {
    // Ignores the argument: the string always becomes quoted and can never be unquoted.
    quoted = true;
  }

}
