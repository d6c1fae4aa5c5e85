public final class StartupException extends Exception
{
    public StartupException()
    {
        super(Strings.startupError);
    }
}
