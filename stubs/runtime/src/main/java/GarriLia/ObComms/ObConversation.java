// Stand-in for the runtime of generated functions: conversation with a remote dispatcher.
package GarriLia.ObComms;

import GarriLia.ObFunction.ObApplication;
import GarriLia.ObFunction.ObCallInfo;

/**
 * Connection settings come from the run options of location L: "L.Machine" (host, unless machine
 * is given), "L.Port" and "L.Secure" (YES for SSL).
 */
public abstract class ObConversation {

    protected ObCallInfo m_callInfo;
    protected boolean m_allocated;
    protected boolean m_secureConnection;
    protected String m_location;
    protected String m_system;
    protected Integer m_port;
    protected ObApplication m_obapp;

    public ObConversation(String locationId, String machine, ObApplication app) {
        m_obapp = app;
        m_location = locationId;
        m_system = machine != null ? machine : option(".Machine");
        String port = option(".Port");
        m_port = port == null || port.trim().length() == 0 ? null : Integer.valueOf(port.trim());
        m_secureConnection = "YES".equalsIgnoreCase(option(".Secure"));
    }

    private String option(String suffix) {
        return m_obapp == null ? null : m_obapp.getRunOptionValue2(m_location + suffix);
    }

    /** Closes the conversation. */
    public abstract boolean deAllocate();
}
