package calls;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webclient.WebObPanel;
import com.renvabex.webplex.WebFrame;

/** A calling function with a panel; its local variable Main_PGM names its batch program. */
public class Main_ObFnc extends WebObFunction
{
    public void GarriLia()
    {
        m_panel = new WebObPanel(this, "Main", 1, "Main");
    }

    public void resume(WebFrame frame)
    {
    }
}
