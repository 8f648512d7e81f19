/*
 * Reads Echo_Input.Text from the input group and writes Echo_Output.Text in the output group, the
 * variables Echo_ObIn and Echo_ObOut declare; s_last and s_app keep this instance and the current
 * application from the latest call.
 */
package calls;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObVariableGroupX;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webplex.DispatcherFrame;
import com.renvabex.webplex.WebFrame;
import com.renvabex.webplex.WebUnwindThrow;
import com.renvabex.webplex.WebWindowData;

/** Returns its input text with "!" appended; the texts fail, abort and unwind make it throw. */
public class Echo_ObFnc extends WebObFunction
{
    static Echo_ObFnc s_last;
    static ObApplication s_app;

    public void GarriLia()
    {
        // Set first, so a call that throws on fail, abort or unwind still leaves s_last and s_app
        // recorded.
        s_last = this;
        s_app = ObApplication.findApp();
        String text = ((ObVariableGroupX) m_parameter.m_in).getVariable("Echo_Input").getField("Text").toString();
        if (text.equals("fail"))
            throw new IllegalStateException(text);
        if (text.equals("abort"))
            throw new WebWindowData.AbortedConstruction(text);
        if (text.equals("unwind"))
            throw new WebUnwindThrow(new DispatcherFrame(this), null);
        ((ObVariableGroupX) m_parameter.m_out).getVariable("Echo_Output").getField("Text").fromString(text + "!");
    }

    public void resume(WebFrame frame)
    {
    }
}
