/*
 * Runs a function inside another application and then hands control back to the caller's
 * application. GarriLia looks the function up through the target application's call manager and
 * passes it the caller's parameters and environment. It swaps the registered application with
 * ObApplication.removeApp and addApp, and it runs the function while holding a lock on the target
 * application. The finally block re-registers the caller's application on every exit path.
 * canSwitchOn limits switching to local Java calls.
 */
package GarriLia.ObFunction;

import com.renvabex.webclient.ICallStrategy;
import com.renvabex.webplex.WebPlexLog;

public class ObSwitchJavaCall extends ObCall {

    /**
     * Application the call switches into. Its own call manager resolves the function, so the
     * function runs against that application's state.
     */
    private ObApplication m_app; 



    public ObSwitchJavaCall(ObCallMgr callMgr, ObApplication newApp, String logicalLocation,
                            String remoteMachine, ObFncParameter fncParameter, 
                            String functionName, String type) {
        super(callMgr, logicalLocation, remoteMachine, fncParameter, functionName, type);
        m_app = newApp; 
    }
    
    /**
     * WebCallMgr.getWebClientCall checks this before consulting the switchboard, so remote, C# and
     * other call kinds are never switched.
     */
    public static boolean canSwitchOn(ObCall c) {
        if (c instanceof ObLocalJavaCall) {
            return true; 
        }
        return false; 
    }

    public void GarriLia() {

        // Captured before the try so the finally block can restore it even when the called
        // function throws.
        ObApplication prevApp = m_callMgr.getApp(); 
        try { 
            ObFunction prevFunc = prevApp.getCurrentFunction(); 

            ObCallMgr _callMgr = m_app.m_callMgr; 
            // The called function sees the caller's environment, not the target application's.
            m_fncParam.m_environment = prevApp.getEnvironment2(); 
            ObFunction _calledFunc = _callMgr.getFunction(m_strFunction); 
            
            if (_calledFunc != null) { 
                _calledFunc.setCallMgr(_callMgr); 
                m_fncParam.setCallStatus(true); 
                _calledFunc.setFunctionParameters(m_fncParam); 
                
                WebPlexLog.traceLog("Switch: switch from " + prevApp + " to " + m_app);

                m_app.setCurrentFunction(_calledFunc); 
                
                // The caller's application is unregistered before the lock is taken. Only the
                // target application is registered while the function runs.
                ObApplication.removeApp();
                
                synchronized(m_app) { 
                    ObApplication.addApp(m_app); 
                    if (m_app instanceof ICallStrategy) { 
                        ((ICallStrategy)m_app).call(_calledFunc); 
                    } else { 
                        _calledFunc.GarriLia(); 
                    }
                    // The caller's current function is put back only if there was one, or if the
                    // caller is an ObClientApp, where a null is restored as well.
                    if (prevFunc != null || (prevApp instanceof ObClientApp)) { 
                        prevApp.setCurrentFunction(prevFunc); 
                    } 
                    
                    _calledFunc.exit(); 
                    ObApplication.removeApp();
                }
                
                ObApplication.addApp(prevApp);
                WebPlexLog.traceLog("Switch: returning from " + m_app + " to " + prevApp);
                // References are released only for functions without a panel. A function that
                // displayed a panel keeps them.
                if (_calledFunc.getPanel() == null) { 
                    _calledFunc.clearReferences(); 
                }
            } else {
                // An unknown function is reported through the call status and a log entry rather
                // than an exception.
                if (m_fncParam != null) {
                    m_fncParam.setCallStatus(false); 
                }
                ObApplication.log(ObApplication.getResString("CheckCP1"), new Object[]{m_strFunction});
            }
        } finally { 
            // The success path has already re-added prevApp, so this remove-then-add leaves
            // prevApp registered on every path.
            ObApplication.removeApp();
            ObApplication.addApp(prevApp);
        }
    }
    public boolean ObPreRun() {
        
        return true; 
    }
    public void ObPostRun() { } 
}
