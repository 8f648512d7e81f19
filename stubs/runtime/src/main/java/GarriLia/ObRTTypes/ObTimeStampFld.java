// Stand-in for the runtime of generated functions: time stamp field (text form yyyy-MM-dd HH:mm:ss.SSS).
package GarriLia.ObRTTypes;

import java.util.Date;

public class ObTimeStampFld extends ObField {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public ObTimeStampFld() {
    }

    /** Text that is not a valid time stamp leaves the field empty. */
    public void fromString(String s) {
        m_value = parseDate(s, FORMAT);
    }

    public String toString() {
        return formatDate((Date) m_value, FORMAT);
    }
}
