// Stand-in for the runtime of generated functions: client (panel) application type.
package GarriLia.ObFunction;

public abstract class ObClientApp extends ObApplication {
}
