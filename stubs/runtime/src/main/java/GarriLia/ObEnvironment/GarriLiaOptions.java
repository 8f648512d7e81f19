// Stand-in for the runtime of generated functions: run options of an application.
package GarriLia.ObEnvironment;

import java.util.Properties;

public class GarriLiaOptions extends Properties {

    public GarriLiaOptions() {
    }

    public GarriLiaOptions(Properties defaults) {
        super(defaults);
    }

    /**
     * The value set here or in the defaults, bypassing overrides of getProperty (which may look
     * up the application's environment, and so must not be used to find it).
     */
    public String getOwnProperty(String key) {
        Object v = get(key);
        if (v instanceof String) return (String) v;
        if (defaults instanceof GarriLiaOptions) return ((GarriLiaOptions) defaults).getOwnProperty(key);
        return defaults == null ? null : defaults.getProperty(key);
    }
}
