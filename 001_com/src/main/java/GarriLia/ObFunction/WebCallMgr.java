/*
 * Routes function calls made by one application and keeps that application's call-related state.
 * For each call it builds an ObFncParameter and obtains an ObCall from ObCall.getCallType.
 * getWebClientCall then replaces remote Java and C# calls with WebClient variants and wraps the
 * call in ObSwitchJavaCall when an AppSwitchBoard held in user storage maps the function to
 * another application. obCallFunction runs the call at once, with statistics, error mapping and
 * postCall. getObRunnable instead returns a deferred ObRunnable, or diverts to M3-thread or
 * batch-submit paths. The manager also tracks loaded child functions, remote conversations and a
 * package-name cache; cleanUp and clearReferences drop that state and null the application.
 */
package GarriLia.ObFunction;

import GarriLia.ObComms.ObConversation;
import GarriLia.ObPanel.ObCtrlData.ObUserAPI;
import GarriLia.ObRTTypes.ObCharFld;

import com.renvabex.webclient.Action;
import com.renvabex.webclient.IWebApp;
import com.renvabex.webclient.IWebFunction;
import com.renvabex.webclient.profiler.CallStatistics;
import com.renvabex.webplex.DispatcherFrame;
import com.renvabex.webplex.WebAlert;
import com.renvabex.webplex.WebPanel;
import com.renvabex.webplex.WebPlexLog;
import com.renvabex.webplex.WebUnwindThrow;
import com.renvabex.webplex.WebWindowData;
import com.cmfirstgroup.webclient.util.AppSwitchBoard;
import com.ixnetor.m3.M3ObRunnable;
import com.ixnetor.m3.M3PlexLog;
import com.ixnetor.m3.M3Thread;
import com.ixnetor.m3.SubmitJobKey;
import com.ixnetor.m3.json.ObVarX_JASON;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WebCallMgr {

    /**
     * User-storage key for the AppSwitchBoard. Its value is the class's toString text, and the
     * same key is used when storing and when reading it back.
     */
    public final static String UsrStg_AppSwitchBoard = com.cmfirstgroup.webclient.util.AppSwitchBoard.class.toString();

    public final static String M3_SUBMIT_JOB_KEY = "com.ixnetor.m3.server.submitjob.function";

    private Class m_cls_ObCall;
    /**
     * Resolved in the constructor. If ObCall has no getCallType with this exact signature,
     * construction fails with a RuntimeException.
     */
    private Method m_ObCall_getCallType;
    private Method m_ObCall_call;
    /**
     * Set in ObPostRun of runnables built by getObRunnable. postCall reads it to deactivate alerts
     * on a returned function's panel.
     */
    private IWebFunction m_lastDisplayedWebFunction;

/**
 * Recorded as a side effect of getApp(ObFunction). cleanUp resets it.
 */
private ObFunction m_functionThatCalled = null; 
private ObApplication m_app;

    /**
     * Chooses the child store. When false, m_children holds one function per interned class name.
     * When true, m_childrenVector holds every added instance and getFunction skips the cache.
     */
    private boolean m_MultipleInstancesOfTheSameFunctionAllowed = false;

    /**
     * Conversations keyed by caller-chosen strings. cleanUp deallocates each one.
     */
    protected Hashtable m_remoteConvs;
    private Hashtable m_children;
    private Vector m_childrenVector;
    /**
     * Caches the package prefix per functionName+callType key. getPackage fills it.
     */
    private Hashtable m_packages;

    public static final String CALLOK = " ";
    public static final String CALLERROR = "*Failed";

    /**
     * Re-read from user storage on each obCallFunction call. It may be null, which disables
     * statistics. Runnables from getObRunnable read whatever value was last stored here.
     */
    private CallStatistics m_statistics;

    public WebCallMgr(ObApplication app) {

        m_app = app;        
        m_remoteConvs = new Hashtable(10);
        m_children = new Hashtable();
        m_childrenVector = new Vector(5);
        m_packages = new Hashtable();

        try {
            m_cls_ObCall = ObCall.class;
            m_ObCall_getCallType = m_cls_ObCall.getMethod(
                "getCallType",
                new Class[] {ObFncParameter.class, String.class, String.class, String.class, String.class, WebCallMgr.class}
            );

        } catch (NoSuchMethodException ex) {
            throw new RuntimeException(ex);
        }

    }

    public ObFunction getFunctionThatCalled() { return m_functionThatCalled; }

    /**
     * Unlike cleanUp, this keeps remote conversations and does not call clearReferences on child
     * functions.
     */
    public final void clearReferences() {
        m_children.clear(); 
        m_childrenVector.removeAllElements(); 
        m_packages.clear(); 
        m_app = null; 
    }

    public final void obCallFunction(ObFunction fromFnc, ObVariableGroup inVars, ObVariableGroup outVars, String functionName, String callType, String language, String prgLocation) throws Throwable {
        ObFncParameter fncParam = new ObFncParameter(fromFnc, inVars, outVars); 
        // The caller's environment replaces the one set by ObFncParameter only when that one is
        // non-null; a null environment stays null.
        if (fncParam.m_environment != null) {
            fncParam.m_environment = fromFnc.m_parameter.m_environment;
        }
        obCallFunction(fncParam, functionName, callType, language, prgLocation); 
    }

    public final void obCallFunction(ObFncParameter fncParam, String functionName, String callType, String language, String prgLocation) throws Throwable {
       
        WebPlexLog.traceLog("DEBUG WebCallMgr: obCallFunction(" + fncParam + "," + functionName + "," + callType + "," + language + "," + prgLocation);

        // Precondition: the manager's application must be the one ObApplication.findApp returns
        // for the running thread, otherwise the call is refused.
        if (m_app != ObApplication.findApp()) {
            throw new RuntimeException("Internal error: Call from an app which isn't running. callmgr=" + m_app + "; thread=" + ObApplication.findApp());
        }
        // Defaults the caller data to the application's current function when the parameters do
        // not name one.
        if (fncParam.getCallerFncData() == null) {
            fncParam.SetCallerFncData(m_app.getCurrentFunction()); 
        }
        ObCall call = null;
        CallStatistics.Call callStatisticsCall = null;

        m_statistics = (CallStatistics) m_app.getFromUserStorage(CallStatistics.UsrStg_CallStatistics); 

        try {
            // The call kind comes from the call type, language and location. getWebClientCall may
            // then replace it with a WebClient or switch call.
            call = ObCall.getCallType(fncParam, functionName, callType, language, prgLocation, (ObCallMgr) this);

            call = getWebClientCall(functionName, callType, language, prgLocation, call);

            if (m_statistics != null) {
                callStatisticsCall = m_statistics.startCall(call, functionName, callType, language, prgLocation); 
            }

            // For web applications, the panel of the current function is recorded as the calling
            // panel before the callee runs.
            if (m_app instanceof IWebApp && m_app.getCurrentFunction() != null && m_app.getCurrentFunction().getPanel() != null) {
                ((IWebApp)m_app).setCallingPanel( (WebPanel) m_app.getCurrentFunction().getPanel()); 
            }

            // Here the ObPreRun result is ignored, and the call always runs. getObRunnable returns
            // null when ObPreRun reports false.
            call.ObPreRun();
            call.GarriLia();
            call.ObPostRun();
        
        } catch (com.cmfirstgroup.webclient.util.AppSwitchBoard.SwitchError ex) {

            // A switchboard lookup failure is logged and reported through the call status rather
            // than thrown to the caller.
            WebPlexLog.errorLog(ex, "Switch function call failed"); 
            fncParam.setCallStatus(false); 

        } catch (Throwable e) {

            // Don't catch WebUnwindThrow so that the remaining stack gets unwound. 
            if (call instanceof ObSwitchJavaCall) { 
                // Any failure of a switched call is rethrown unchanged and not logged here, so
                // statistics and postCall below are skipped for it.
                throw e; 
            }

            if (e instanceof WebUnwindThrow) { 
                throw e; 
            }

            // Reflective invocation wraps the callee's exception. An AbortedConstruction target is
            // treated like a direct abort; any other target marks the call failed.
            if (e instanceof InvocationTargetException) { 
                InvocationTargetException ite = (InvocationTargetException) e; 
                if (ite.getTargetException() instanceof WebWindowData.AbortedConstruction) {
                    // The called function, direct or indirect, has aborted, so it is removed from the WebCallMgr. 
                    removeChild(call.m_fncParam.m_calledFncData); 
                } else {
                    WebPlexLog.errorLog(e, "Called function failed");
                    fncParam.setCallStatus(false); 
                }
            } else if (e instanceof WebWindowData.AbortedConstruction) {
                // The called function has aborted, so it is removed from the WebCallMgr. 
                removeChild(call.m_fncParam.m_calledFncData); 
            } else { 
                WebPlexLog.errorLog(e, "Called function failed"); 
                fncParam.setCallStatus(false); 
            }
        }

        // Reached after a normal return and after every handled exception. Only rethrown errors
        // skip endCall and postCall.
        if (m_statistics != null) {
            m_statistics.endCall(callStatisticsCall);
        }

        // May throw WebUnwindThrow when a manually rendered panel is current.
        postCall(); 

    }

    private ObCall getWebClientCall(String functionName, String callType, String language, String prgLocation, ObCall call)
            throws AppSwitchBoard.SwitchError {
        // The replacements keep the manager, location, machine, parameters, function name and type
        // of the original call.
        if (call instanceof ObRemoteJavaCall) {

            // Remote calls are replaced by their WebClient counterparts.
            call = new WebClientJavaCall(call.m_callMgr, call.m_logicalLocation, call.m_remoteMachine, call.m_fncParam, call.m_strFunction, call.m_strType);

        } else if (call instanceof ObRemoteCSHARPCall) {

            call = new WebClientCSharpCall(call.m_callMgr, call.m_logicalLocation, call.m_remoteMachine, call.m_fncParam, call.m_strFunction, call.m_strType);
        
        }

        // Switching is considered only after the replacement, so WebClient call kinds never reach
        // the switchboard lookup.
        if (ObSwitchJavaCall.canSwitchOn(call)) {
            ObApplication switchToApp = getSwitchToApp(functionName, callType, language, prgLocation);

            // A lookup that returns this manager's own application leaves the call unchanged.
            if (switchToApp != null && switchToApp != m_app) {
                // the function is handled by another application, so the call switches to it.
                call = new ObSwitchJavaCall(call.m_callMgr,
                                            switchToApp,
                                            call.m_logicalLocation, 
                                            call.m_remoteMachine, 
                                            call.m_fncParam, 
                                            call.m_strFunction, 
                                            call.m_strType); 
            }
        }
        return call;
    }


    /**
     * Entry point for running a function in whichever application the switchboard chooses.
     * Language and location are passed as empty strings, and a null result becomes a
     * RuntimeException. The switchboard is stored in the target application, so calls made from
     * there can switch again. The call runs while holding a lock on the target application.
     */
    public static String[] obCallFunction(String[] args, String functionName, String callType, AppSwitchBoard appSwitchBoard) {

        ObApplication targetApp;
        try {
            targetApp = appSwitchBoard.lookup(functionName, "", "", "");
        } catch (AppSwitchBoard.SwitchError e) {
            throw new RuntimeException(e);
        }

        if (targetApp == null) {
            throw new RuntimeException("No runtime can handle the call to function '" + functionName + "'");
        }
        synchronized (targetApp) { 
            targetApp.setToUserStorage(UsrStg_AppSwitchBoard, appSwitchBoard); 
            return ObApplication.obCallFunction(args, functionName, callType, targetApp); 
        }
    } 
    /**
     * Returns null when this application has no switchboard, which disables switching. A found
     * application receives the same switchboard so switching continues from it.
     */
    private ObApplication getSwitchToApp(String functionName, String callType, String language, String prgLocation) throws AppSwitchBoard.SwitchError {
        AppSwitchBoard appSwitchBoard = (AppSwitchBoard) m_app.getFromUserStorage(UsrStg_AppSwitchBoard);
        if (appSwitchBoard == null) return null; 
        ObApplication app = appSwitchBoard.lookup(functionName, callType, language, prgLocation);
        if (app != null) {
            app.setToUserStorage(UsrStg_AppSwitchBoard, appSwitchBoard); 
        }
        return app; 
    }
    
    public void postCall() throws WebUnwindThrow {

        // Nothing to do when no function is current.
        if (m_app.getCurrentFunction() == null) return; 
    
        if (ObApplication.findApp() instanceof IWebApp) {
            boolean hasManualRendered = ((IWebApp)ObApplication.findApp()).getHasManualRendered();

            // A manually rendered panel needs the stack unwound now. 
            if (m_app.getCurrentFunction().getPanel() != null && hasManualRendered) { 
                // Unwinding replaces all further processing here: pending alerts are not
                // dispatched when this is thrown.
                throw new WebUnwindThrow(new DispatcherFrame(null), null);
            }

            if (m_app.getCurrentFunction().getPanel() != null) { 

                IWebApp webApp = (IWebApp) ObApplication.findApp(); 
                WebPanel wp = webApp.getCurrentWebFunction().getWebPanel(); 
            
                // retain un-dispatched actions and also make sure we don't get them again. 
                Iterable<WebAlert> tmpList = new ArrayList<WebAlert>(webApp.getAlerts());
                // Clearing before the loop lets the loop re-add only the alerts the panel did not
                // accept. With three alerts and one accepted, two remain queued.
                webApp.getAlerts().clear(); 
                for (WebAlert action1: tmpList) { 
                    Action a1 = action1.makeAction(webApp.getCurrentWebFunction()); 
                    if (wp.getWebPanelData().processAction(a1)) { 
                        // The action actually made it to the client. 
                    } else { 
                        // The action didn't make it to the client, so keep it for next time. 
                        webApp.getAlerts().add(action1);
                    }
                } 
                // Applies only when the last displayed function has returned and showed a
                // different panel from the current one, with actions present.
                if (getLastDisplayedWebFunction() != null && 
                        getLastDisplayedWebFunction().getWebPanel() != null && 
                        getLastDisplayedWebFunction().hasReturned() &&
                        getLastDisplayedWebFunction().getWebPanel() != wp && 
                        getLastDisplayedWebFunction().getWebPanel().getWebPanelData() != null &&
                        getLastDisplayedWebFunction().getWebPanel().getWebPanelData().getActions() != null) {
                    // Deactivate the alerts and enquiries left on a panel whose function has returned.
                    for (Object o : getLastDisplayedWebFunction().getWebPanel().getWebPanelData().getActions().entrySet()) {
                        Map.Entry entry = (Map.Entry) o;
                        List actions = (List) entry.getValue();
                        String key = (String) entry.getKey();
                        if ((key.equals("Alert") || key.equals("Enquiry")) && actions != null) {
                            // Iterates over a copy because unactivate may change the underlying
                            // action list.
                            for (Iterator it = new ArrayList(actions).iterator(); it.hasNext();) {
                                Action a2 = (Action) it.next();
                                a2.unactivate(webApp);
                            }
                        }
                    }
                }
            }
        }
    } 

    public final void cleanUp() {

        Enumeration convs = m_remoteConvs.elements();
        // The close request is created before the conversations are deallocated.
        ObCallInfo.createCloseRequest(m_app);

        while (convs.hasMoreElements()) {
            ObConversation conv = (ObConversation) convs.nextElement();

            // A failing conversation is logged, and the loop goes on to deallocate the rest.
            try {
                conv.deAllocate();
            } catch (Exception ex) {
                ObApplication.logException(ex);
            }
        }

        m_remoteConvs.clear();

        // Hashtable children are dropped without clearReferences; only vector entries get it
        // below.
        m_children.clear();

        // clear any remaining child functions.
        Enumeration e = m_childrenVector.elements();
        while (e.hasMoreElements()) {
            Object obj = e.nextElement();
            if (obj instanceof ObFunction) {
                ((ObFunction) obj).clearReferences();
            }
        }
        m_childrenVector.removeAllElements();

        m_functionThatCalled = null; 
        m_lastDisplayedWebFunction = null; 

        // After this, methods that use m_app, such as addChild or postCall, cannot run on this
        // manager.
        m_app = null;
    }

    public final Object getRemoteConversation(String key) {
        return m_remoteConvs.get(key);
    }

    public final void addRemoteConversation(String key, Object value) {
        m_remoteConvs.put(key, value);
    }

    public final void removeRemoteConversation(String key) {
        m_remoteConvs.remove(key);
    }

    /**
     * Besides storing the child, this makes it the application's current function.
     */
    public final void addChild(ObFunction child) {
        
        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            m_childrenVector.addElement(child);
        } else {
            // With single instances, a second function of the same class replaces the first under
            // the same key.
            m_children.put(child.getClass().getName().intern(), child); 
        }
        
        m_app.setCurrentFunction(child); 
    }

    public final void removeChild(ObFunction child) {
        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            m_childrenVector.removeElement(child);
        } else {
            // Removal uses the same key as addChild: the interned class name, or the instance
            // itself in the vector.
            m_children.remove(child.getClass().getName().intern());
        }
    }

    public final ObFunction getFunction(String functionName) {
        ObFunction ret = null;
        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            // No, we're not going to bother trying to remember the multiple incarnations of the same function.
        } else {
            // Looks up m_children by functionName, while addChild keys it by class name. A cached
            // hit therefore needs the two to be equal; otherwise the function is loaded.
            ret = (ObFunction) m_children.get(functionName);
        }

        if (ret == null) {

            // Loading is tried with the third argument false, then true. Any exception is
            // logged, and the result is then null.
            try {
                ret = ObFunction.loadFunction(functionName, true, false, m_app);
                if (ret == null) {
                    ret = ObFunction.loadFunction(functionName, true, true, m_app);
                }
            } catch (Exception ex) {
                ObApplication.logException(ex);
            }

        }
        return ret;
    }

    public final String getPackage(String functionName, String callType) {

        // Example: "Pkg.Func" with "Java" gives key "Pkg.FuncJava" and package "Pkg", which is
        // cached. A name with no dot, or with a dot first, yields null and nothing is cached.
        String key = (functionName + callType).intern();

        String ret = (String) m_packages.get(key);
        if (ret != null) return ret;

        int dpos = functionName.indexOf('.');
        if (dpos > 0) {
            ret = functionName.substring(0, dpos);
            if (ret != null) {
                m_packages.put(key, ret);
            }
            return ret;
        }
        return null;
    }

    /*
     * Method findFunction. Returns an in-memory call stack function, returns null if not in memory.
     */
    public final ObFunction findFunction(String funcName) {

        // Searches only functions already held as children and compares getFunctionName. Unlike
        // getFunction, it never loads.
        if (funcName == null) return null;

        ObFunction fnc;
        Enumeration children;

        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            children = ((Vector) (this.getChildren())).elements();
        } else {
            children = ((Hashtable) (this.getChildren())).elements();
        }

        while (children.hasMoreElements()) {

            fnc = (ObFunction) children.nextElement();
            if (fnc != null) {
                if (fnc.getFunctionName() != null && fnc.getFunctionName().equals(funcName)) {
                    return fnc;
                }
            }
        }
        return null;
    }

    public final Object getChildren() {

        if (m_MultipleInstancesOfTheSameFunctionAllowed) {
            return m_childrenVector;
        } else {
            return m_children;
        }

    }

    public final Hashtable getChildrenHashtable() {
        return m_children;
    }

    public final Vector getChildrenVector() {
        return m_childrenVector;
    }

    public final ObApplication getApp(ObFunction fnc) {
        // Records fnc as the function that called, as a side effect of reading the application.
        this.m_functionThatCalled = fnc;        
        return getApp(); 
    }
    public final ObApplication getApp() {
        return m_app; 
    }

    public final boolean getMultipleInstancesOfTheSameFunctionAllowed() {
        return m_MultipleInstancesOfTheSameFunctionAllowed;
    }

    public final void setMultipleInstancesOfTheSameFunctionAllowed(boolean allowed) {
        m_MultipleInstancesOfTheSameFunctionAllowed = allowed;
    }
    public final void obCallFunctionx(
               ObFunction fromFnc, ObVariableGroup inVars,
               ObVariableGroup outVars, String functionName,
               String callType, String language,
               String prgLocation) throws Throwable {

        // The "Database" call type, in any letter case, goes to the database manager as a stored
        // procedure instead of the normal call path.
        if (callType.equalsIgnoreCase("Database")) {
            // special case
            getApp().getObDatabaseMgr().callStoredProcedurex(fromFnc, inVars, outVars, functionName);
        } else {
            obCallFunction(fromFnc, inVars, outVars, functionName, callType, language, prgLocation);
        }
    }

    /**
     * Builds a deferred call rather than running it. Batch submission is checked before the
     * M3-thread route, and both come before the normal route. Returns null when the switchboard
     * lookup fails or ObPreRun reports false.
     */
    public final ObRunnable getObRunnable(ObFunction fromFnc, ObVariableGroup inVars,
            ObVariableGroup outVars, String functionName,
            String callType, String language,
            String prgLocation) {

        //Submit as a batch job if the next call is to be submitted and batch is enabled
        if(M3Thread.submitNext() 
        		&& Boolean.parseBoolean(ObUserAPI.getRunOptionValue(fromFnc, new ObCharFld(SubmitJobKey.ENABLE_BATCH.getKey())).getValue())){
        	return m3SubmitJobCall(fromFnc, inVars, outVars, functionName, callType, language, prgLocation);
        }
        //Check if we are on an m3thread, if we are divert to an m3callfunction method. 
        if(M3Thread.onM3Thread()){
            return m3ThreadCall(fromFnc, inVars, outVars, functionName, callType, language, prgLocation);
        }

        ObFncParameter fncParam = new ObFncParameter(fromFnc, inVars, outVars); 
        if (fncParam.m_environment != null) {
            fncParam.m_environment = fromFnc.m_parameter.m_environment;
        }

        // Unlike obCallFunction, this does not check that m_app is the running application and
        // does not default the caller data.
        ObCall baseCall = ObCall.getCallType(fncParam, functionName, callType, language, prgLocation, (ObCallMgr) this);
        ObCall call;
        try {
            call = getWebClientCall(functionName, callType, language, prgLocation, baseCall);
        } catch (AppSwitchBoard.SwitchError ex) {
            WebPlexLog.errorLog(ex, "Switch function call failed"); 
            fncParam.setCallStatus(false); 
            return null; 
        }

        if (m_app instanceof IWebApp && m_app.getCurrentFunction() != null && m_app.getCurrentFunction().getPanel() != null) {
            ((IWebApp)m_app).setCallingPanel( (WebPanel) m_app.getCurrentFunction().getPanel()); 
        }

        if (call.ObPreRun()) {
            // For a local Java call, the called function object is run directly and is linked back
            // to its call through setObCall.
            final ObRunnable run = (call instanceof ObLocalJavaCall) ? 
                                   ((ObLocalJavaCall)call).m_calledFunction : 
                                   call; 
            if (call instanceof ObLocalJavaCall) {
                ((ObLocalJavaCall)call).m_calledFunction.setObCall(call); 
            }
            // The wrapper adds statistics around the run and performs postCall after ObPostRun.
            return new ObRunnable() {
                public void GarriLia() {
                    try {
                        // If AbortedConstruction is thrown, endCall is skipped. Other exceptions
                        // propagate to the caller of GarriLia.
                        CallStatistics.Call callStatisticsCall = null; 
                        if (m_statistics != null) {
                            callStatisticsCall = m_statistics.startCall(call, functionName, callType, language, prgLocation);
                        }
                        run.GarriLia(); 
                        if (m_statistics != null) {
                            m_statistics.endCall(callStatisticsCall); 
                        }
                    } catch (WebWindowData.AbortedConstruction ex) { 
                        // The called function aborted its construction; nothing more to run. 
                    }
                }
                public boolean ObPreRun() {
                    return run.ObPreRun(); 
                }
                public void ObPostRun() {
                    if (ObApplication.findApp() instanceof IWebApp) {
                        // The displayed web function is recorded before postCall, which then
                        // compares its panel with the current one.
                        setLastDisplayedWebFunction(((IWebApp)ObApplication.findApp()).getDisplayedWebFunction()); 
                    }
                    run.ObPostRun(); 
                    postCall(); 
                }
            }; 
        } 
    
        return null; 
    }

	public IWebFunction getLastDisplayedWebFunction() {
		return m_lastDisplayedWebFunction;
	}

	public void setLastDisplayedWebFunction(IWebFunction lastDisplayedWebFunction) {
		m_lastDisplayedWebFunction = lastDisplayedWebFunction;
	}

    /**
     * Returns the hook for m3 to launch a new function on an M3ObThread rather
     * than on another webObThread.
     * @param fromFnc - the calling ObFunction 
     * @param inVars - in parametres. 
     * @param outVars - out parametres. 
     * @param functionName - called function
     * @param callType - called function type. 
     * @param language - called function language. 
     * @param prgLocation - called function location. 
     * @return - So this doesn't actually call the function but prepares a M3ObRunnable for batch processing.
     */
    private ObRunnable m3ThreadCall(ObFunction fromFnc, ObVariableGroup inVars, ObVariableGroup outVars,
            String functionName, String callType, String language, String prgLocation) {
        //We are on an M3ObThread so the request is wrapped in an M3ObRunnable.
        return new M3ObRunnable(fromFnc, inVars, outVars, functionName, callType, language, prgLocation);
    }

    /**
     * Returns an ObRunnable to be ran on an m3thread.
     * ie converts json ObVariables into Batch readable ones.
     * @param fromFnc - calling function
     * @param inVars - inpuit Variables
     * @param outVars  - output Variables
     * @param functionName - called function
     * @param callType     - called type
     * @param language    - called language
     * @param prgLocation - called program location
     * @return nothing launched immediately, but an ObRunnable for batch launching
     */
    private ObRunnable m3SubmitJobCall(ObFunction fromFnc, ObVariableGroup inVars, ObVariableGroup outVars,
            String functionName, String callType, String language, String prgLocation) {
        // Traces the submit details only when M3 debug logging is enabled.
        if (M3PlexLog.getLog().isDebugEnabled()){
            M3PlexLog.traceLog(String.format("Submit job for %1$s from %2$2s", functionName, fromFnc.getImplName()));
            M3PlexLog.traceLog(String.format("Type: %1$s", callType));
            M3PlexLog.traceLog(String.format("Language: %1$s", language));
            M3PlexLog.traceLog(String.format("Location: %1$s", prgLocation));
        }
        //Get all the options for the call function:
        Map optMap = new EnumMap(SubmitJobKey.class);
        ObCharFld charFld = new ObCharFld();

        // One character field is reused for every key. Each key's run option value for fromFnc is
        // stored in the enum map.
        for (SubmitJobKey key:SubmitJobKey.values()){
        	charFld.fromString(key.getKey());
        	optMap.put(key, ObUserAPI.getRunOptionValue(fromFnc, charFld).getValue());
        }

        // The batch job name comes from the caller's "<shortImplName>_PGM" variable, from the
        // field named by the INPUT_FIELD_SBMJOB option.
        ObVariableX obVar = ((ObVariableGroupX)fromFnc.getDatVariable()).getVariable(fromFnc.getShortImplName()+ "_PGM");
        String batchJobName = obVar.getAsObCharFldField((String)optMap.get(SubmitJobKey.INPUT_FIELD_SBMJOB)).getValue();
        
        // The original call's target and input variables are serialized to JSON, which the
        // submit-job function receives.
        String jsonVars = new ObVarX_JASON(functionName, callType, language, prgLocation, (ObVariableGroupX)inVars).toJsonx();

        //Now let's get the submit job function:
        ObVariableGroupX inGroupX = null;
        ObVariableGroupX outGroupX = null;
        String fncName = (String)optMap.get(SubmitJobKey.INPUT_VARIABLE);
        String pgmName = (String)optMap.get(SubmitJobKey.INPUT_FIELD_SBMJOB);
        String varName = (String)optMap.get(SubmitJobKey.INPUT_FIELD_JSON);

        // note this only works at the first input and output variable that matches, assuming that there won't be more than one.  
        inGroupX = fromFnc.getObVariableGroupX((String)optMap.get(SubmitJobKey.FUNCTION) + "_ObIn");
        outGroupX = fromFnc.getObVariableGroupX((String)optMap.get(SubmitJobKey.FUNCTION) + "_ObOut");
        //inVars and outVars should have a name like fncName + "_ObIn" and "_ObOut"
        String submitJobName = (String)optMap.get(SubmitJobKey.FUNCTION) + "_ObFnc";
        //Now we should be able to get the variable by name:
        obVar = inGroupX.getVariable(fncName);
        //And now let's copy the values over:
        //First the program name:
        obVar.getAsObCharFldField(pgmName).assign(new ObCharFld(batchJobName));
        //And the json:
        obVar.getAsObCharFldField(varName).assign(new ObCharFld(jsonVars));

        // The submit-job call is resolved through getObRunnable again. It takes the M3-thread or
        // normal route unless M3Thread.submitNext again reports true with batch enabled.
        return getObRunnable(fromFnc, inGroupX, outGroupX, submitJobName,
                             (String)optMap.get(SubmitJobKey.TYPE), 
                             (String)optMap.get(SubmitJobKey.LANGUAGE), 
                             (String)optMap.get(SubmitJobKey.LOCATION)); 
    } 
}
