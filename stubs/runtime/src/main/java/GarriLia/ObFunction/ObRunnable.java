// Stand-in for the runtime of generated functions: something that can be run as a call.
package GarriLia.ObFunction;

public interface ObRunnable {

    boolean ObPreRun();

    void GarriLia();

    void ObPostRun();
}
