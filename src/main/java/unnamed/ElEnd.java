package unnamed;

/**
 * End token
 */
public final class ElEnd
    extends ElToken
{
  /**
   *
   * @param pos int
   */
  public ElEnd(final int pos)
  {
    super(pos, pos + 1);
    // Fixed marker text so getValue never returns null for the end token.
    value = "<end>";
  }

  /**
   *
   * @return String
   */
  public final String toString()
  {
    return "ElEnd";
  }

}
