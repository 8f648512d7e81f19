// Stand-in for the runtime of generated functions: parameters and status of one call.
package GarriLia.ObFunction;

import GarriLia.ObRTTypes.ObCharFld;

import java.io.DataOutputStream;
import java.io.IOException;

public class ObFncParameter {

    public ObVariableGroup m_in;
    public ObVariableGroup m_out;
    public String m_environment;
    public ObFunction m_calledFncData;
    public ObCharFld m_returning = new ObCharFld("");
    private ObFunction m_callerFncData;
    private boolean m_callStatus = true;
    private boolean m_returned;

    /** The environment is the caller's, when the caller has parameters. */
    public ObFncParameter(ObFunction caller, ObVariableGroup in, ObVariableGroup out) {
        this(caller, in, out, caller != null && caller.m_parameter != null ? caller.m_parameter.m_environment : null);
    }

    public ObFncParameter(ObFunction caller, ObVariableGroup in, ObVariableGroup out, String environment) {
        m_callerFncData = caller;
        m_in = in;
        m_out = out;
        m_environment = environment;
    }

    public ObFunction getCallerFncData() {
        return m_callerFncData;
    }

    public void SetCallerFncData(ObFunction caller) {
        m_callerFncData = caller;
    }

    public boolean getCallStatus() {
        return m_callStatus;
    }

    public void setCallStatus(boolean ok) {
        m_callStatus = ok;
    }

    public void setReturningStatus(ObCharFld returning) {
        m_returning = returning;
    }

    public void setReturnedStatus() {
        m_returned = true;
    }

    /** Writes the returning value, then the input and output groups; failures are logged. */
    public void writeToCSStream(DataOutputStream out) {
        try {
            ObVariableGroup.writeString(out, m_returning == null ? "" : m_returning.toString());
            m_in.writeToCSStream(out);
            m_out.writeToCSStream(out);
        } catch (IOException e) {
            ObApplication.logException(e);
        }
    }

    /**
     * A new input (in=true) or output group of function ("a.b.Fn" or "a.b.Fn_ObFnc"), i.e. of
     * class "a.b.Fn_ObIn" or "a.b.Fn_ObOut"; null when there is none.
     */
    public static ObVariableGroup getGroup(String function, boolean in, ObApplication app) {
        try {
            String base = ObFunction.baseName(function);
            return (ObVariableGroup) ObFunction.loadClass(base + (in ? "_ObIn" : "_ObOut")).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            ObApplication.logException(e);
            return null;
        }
    }
}
