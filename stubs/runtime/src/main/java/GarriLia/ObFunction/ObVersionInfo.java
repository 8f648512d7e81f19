// Stand-in for the runtime of generated functions: version of the peer runtime.
package GarriLia.ObFunction;

public class ObVersionInfo {

    /**
     * True when the run option "ObVersion" (e.g. "6.0") names a version before 6.1. Absent or
     * unreadable means the current version.
     */
    public static boolean isPre610(ObApplication app) {
        String v = app == null ? null : app.getRunOptionValue2("ObVersion");
        if (v == null) return false;
        try {
            String[] p = v.trim().split("\\.");
            int major = Integer.parseInt(p[0]);
            int minor = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            return major < 6 || (major == 6 && minor < 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
