// Stand-in for the runtime of generated functions: call manager of an application.
package GarriLia.ObFunction;

/** Every call manager is an ObCallMgr, all behaviour comes from WebCallMgr. */
public class ObCallMgr extends WebCallMgr {

    public ObCallMgr(ObApplication app) {
        super(app);
    }
}
