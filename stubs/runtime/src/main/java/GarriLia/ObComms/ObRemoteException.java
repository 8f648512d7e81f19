// Stand-in for the runtime of generated functions: failure reported by a remote dispatcher.
package GarriLia.ObComms;

public class ObRemoteException extends Exception {

    public ObRemoteException(String msg) {
        super(msg);
    }
}
