package unnamed;

/**
 * <p/>
 * Abstract AT text parser
 */
public abstract class BaseParser {

  protected String name;
  protected String text;

  /**
   *
   * @param name String
   * @param text String
   */
  public BaseParser(final String name, final String text)
  {
    this.name = name;
    this.text = text;
  }

  /**
   *
   * @param s String
   */
  protected static void logParser(final String s)
  {
    int logLevel = 4;
    // Logs every message regardless of level; the local logLevel is never used.
    Utils.log("@Parser", s);
  }

  /**
   *
   * @return String
   */
  public abstract String getText();

  /**
   *
   * @return boolean
   */
  public abstract boolean isValid();

  /**
   *
   * @return boolean
   */
  public abstract boolean isComplete();

  /**
   *
   * @return boolean
   */
  public abstract boolean hasMore();

}
