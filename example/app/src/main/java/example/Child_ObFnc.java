/*
 * Runs as the function that example.Hello calls. GarriLia binds an answer field to a panel
 * control, fills it with "Answer for" and the caller's trimmed Name, and unwinds with the panel
 * frame instead of returning. resume copies the control's value into Child_Result.Answer and
 * closes.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webclient.WebObPanel;
import com.renvabex.webplex.PlexPanelFrame;
import com.renvabex.webplex.WebCtrlData;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebUnwindThrow;

/** A child function: its panel asks for an answer and returns it to the caller on OK. */
public class Child_ObFnc extends WebObFunction
{
    private final ObCharFld m_answer = new ObCharFld();
    private WebCtrlData m_answerCtrl;

    public void GarriLia()
    {
        WebObPanel panel = new WebObPanel(this, "Child", 1, "Child");
        m_panel = panel;
        m_answerCtrl = panel.bindControl(2, m_answer);
        // A Name of "Ann  " gives "Answer for Ann".
        m_answer.fromString("Answer for " + ((ObVariableGroupX) m_parameter.m_in).getVariable("Child_Input").getField("Name").toString().trim());
        m_answerCtrl.exchangeData((byte) 2, m_answer);
        // Hello_ObFnc.callChild catches this throw and wraps it in a frame of its own.
        throw new WebUnwindThrow(new PlexPanelFrame(panel), null);
    }

    public void resume(WebFrame frame)
    {
        m_answerCtrl.exchangeData((byte) 1, m_answer);
        ((ObVariableGroupX) m_parameter.m_out).getVariable("Child_Result").getField("Answer").assign(m_answer);
        close();
    }
}
