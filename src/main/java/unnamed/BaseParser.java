package unnamed;

/**
 * <p/>
 * Abstract AT text parser
 */
public abstract class BaseParser {

  protected String sender;
  protected String text;

  /**
   *
   * @param text String
   * @param sender String
   */
  public BaseParser(final String text, final String sender)
  {
    this.sender = sender;
    this.text = text;
  }

  /**
   *
   * @param s String
   */
  protected static void logParser(final String s)
  {
    // Logs every message regardless of level.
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
  public abstract boolean isNoBack();

  /**
   *
   * @return boolean
   */
  public abstract boolean isNoMaster();

}
