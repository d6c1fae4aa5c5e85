/**
 * Checked exception whose message is always Strings.error110Message; checkError throws it for
 * ERROR:110 answers.
 */
public final class Error110Exception extends Exception
{
    public Error110Exception()
    {
        super(Strings.error110Message);
    }
}
