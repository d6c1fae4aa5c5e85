public final class Error105Exception extends Exception
{
  public Error105Exception()
  {
        super(Texts.error105Message);
  }
}
