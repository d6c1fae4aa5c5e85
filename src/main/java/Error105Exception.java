/**
 * Checked exception whose message is read from Strings.error105Message at construction.
 */
public final class Error105Exception extends Exception
{
  /**
   * The only constructor takes no arguments, so callers cannot supply another message.
   */
  public Error105Exception()
  {
        super(Strings.error105Message);
  }
}
