package example;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webplex.WebFrame;

/** A function that fails: the client gets the error page. */
public class Fail_ObFnc extends WebObFunction
{
    public void GarriLia()
    {
        throw new IllegalStateException("Example failure");
    }

    public void resume(WebFrame frame)
    {
    }
}
