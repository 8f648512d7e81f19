package panels;

import GarriLia.ObFunction.ObVariableGroupX;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webclient.WebObPanel;
import com.renvabex.webplex.DispatcherFrame;
import com.renvabex.webplex.PlexFrame;
import com.renvabex.webplex.PlexPanelFrame;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebUnwindThrow;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the panel named by its input Panel (returns at once when blank), again after each event,
 * which its events handler handles first.
 */
public class Pnl_ObFnc extends WebObFunction
{
    /** The current action each run of the events handler saw. */
    public final List<Integer> m_actions = new ArrayList<>();
    /** Makes the events handler unwind. */
    public boolean m_unwind;

    public void GarriLia()
    {
        String name = ((ObVariableGroupX) m_parameter.m_in).getVariable("Pnl_In").getField("Panel").toString();
        if (name.isEmpty())
            return;
        m_panel = new WebObPanel(this, name, 1, "Untitled") {
            public void eventsHandler(PlexFrame frame)
            {
                m_actions.add(m_currentAction);
                if (m_unwind)
                    throw new WebUnwindThrow(new DispatcherFrame(null), null);
            }
        };
        resume(null);
    }

    public void resume(WebFrame frame)
    {
        ((WebPanel) m_panel).eventsHandler((PlexFrame) frame);
        throw new WebUnwindThrow(new PlexPanelFrame((WebPanel) m_panel), null);
    }
}
