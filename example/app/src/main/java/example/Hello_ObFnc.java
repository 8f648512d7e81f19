/*
 * Keeps a two-field panel alive across requests. GarriLia copies the Name input, binds name and
 * greeting to panel controls and calls show, which pushes both fields out and unwinds with a
 * WebUnwindThrow carrying the panel frame. Each later resume reads the name back, acts on the
 * fired event and ends in show again. Close is the exception: it copies the greeting to
 * Hello_Result and returns. For Child, callChild runs example.Child through the call manager; if
 * the child unwinds for its own panel, an anonymous frame is thrown around it so that
 * childReturned runs when that frame resumes.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.WebClientApp;
import com.renvabex.webclient.WebObFunction;
import com.renvabex.webclient.WebObPanel;
import com.renvabex.webplex.PlexPanelFrame;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebRequest;
import com.renvabex.webplex.WebUnwindThrow;

/**
 * The example entry function. Its panel greets the name typed in (Greet), raises an alert (Alert),
 * calls example.Child and shows its answer (Child), or ends the function (Close).
 */
public class Hello_ObFnc extends WebObFunction
{
    private final ObCharFld m_name = new ObCharFld();
    private final ObCharFld m_greeting = new ObCharFld();
    private WebCtrlData m_nameCtrl;
    private WebCtrlData m_greetingCtrl;
    /**
     * Kept in fields, not locals, because childReturned may read m_childOut in a later resume,
     * after the child's panel is done.
     */
    private Child_ObIn m_childIn;
    private Child_ObOut m_childOut;

    public void GarriLia()
    {
        m_name.assign(((ObVariableGroupX) m_parameter.m_in).getVariable("Hello_Input").getField("Name"));
        WebObPanel panel = new WebObPanel(this, "Hello", 1, "Hello");
        m_panel = panel;
        m_nameCtrl = panel.bindControl(2, m_name);
        m_greetingCtrl = panel.bindControl(3, m_greeting);
        show();
    }

    /** Shows the panel with the current values and waits for its next event. */
    private void show()
    {
        m_nameCtrl.exchangeData((byte) 2, m_name);
        m_greetingCtrl.exchangeData((byte) 2, m_greeting);
        throw new WebUnwindThrow(new PlexPanelFrame((WebPanel) m_panel), null);
    }

    public void resume(WebFrame frame)
    {
        m_nameCtrl.exchangeData((byte) 1, m_name);
        String event = ((WebPanel) m_panel).getFiredEvent();
        if ("Greet".equals(event)) {
            // With the Greeting property set to Hello, a name of "Ann  " becomes "Hello, Ann!".
            m_greeting.fromString(getLocalisationPropertyX("Greeting") + ", " + m_name.getValue().trim() + "!");
        } else if ("Alert".equals(event)) {
            ((WebClientApp) getApp()).logError(0, "Alert for " + m_name.getValue().trim(), 1000);
        } else if ("Child".equals(event)) {
            // Does not return normally, since childReturned ends in show, which throws.
            callChild();
        } else if ("Close".equals(event)) {
            ((ObVariableGroupX) m_parameter.m_out).getVariable("Hello_Result").getField("Greeting").assign(m_greeting);
            // Returning without show ends the function; no other branch does this.
            return;
        }
        // Any other event, including an unknown or null one, redisplays the panel.
        show();
    }

    /** Calls example.Child; while its panel is shown, this function waits in a frame of its own. */
    private void callChild()
    {
        m_childIn = new Child_ObIn();
        m_childOut = new Child_ObOut();
        m_childIn.getVariable("Child_Input").getField("Name").assign(m_name);
        try {
            getCallMgr().obCallFunction(this, m_childIn, m_childOut, "example.Child_ObFnc", "", "Java", "");
        } catch (WebUnwindThrow k) {
            throw new WebUnwindThrow(new WebFrame(this) {
                public boolean userInput(WebRequest request)
                {
                    return false;
                }

                public Object resume()
                {
                    childReturned();
                    return null;
                }
            }, k);
        } catch (Throwable t) {
            // Any other failure is wrapped in an unchecked exception so that it escapes through
            // GarriLia and resume.
            throw new RuntimeException(t);
        }
        // Reached only when the child ended without a panel, so its answer is already in
        // m_childOut.
        childReturned();
    }

    private void childReturned()
    {
        m_greeting.assign(m_childOut.getVariable("Child_Result").getField("Answer"));
        // Ends in show, so this method always exits by throwing.
        show();
    }
}
