/*
 * Stores the input group's Submit_Job variable in static s_job on each call, where it stays
 * readable after the call returns; resume does nothing.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;

import com.renvabex.webclient.WebObFunction;
import com.renvabex.webplex.WebFrame;

/** The submit-job function: keeps the job it was given. */
public class Submit_ObFnc extends WebObFunction
{
    static ObVariableX s_job;

    public void GarriLia()
    {
        s_job = ((ObVariableGroupX) m_parameter.m_in).getVariable("Submit_Job");
    }

    public void resume(WebFrame frame)
    {
    }
}
