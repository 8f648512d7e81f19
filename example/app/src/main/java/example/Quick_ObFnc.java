package example;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webplex.WebFrame;

/** A function that ends at once, without a panel: the client is sent to the return URL. */
public class Quick_ObFnc extends WebObFunction
{
    public void GarriLia()
    {
    }

    public void resume(WebFrame frame)
    {
    }
}
