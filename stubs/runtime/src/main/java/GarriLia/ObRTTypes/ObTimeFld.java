// Stand-in for the runtime of generated functions: time field (text form HH:mm:ss).
package GarriLia.ObRTTypes;

import java.util.Date;

public class ObTimeFld extends ObField {

    private static final String FORMAT = "HH:mm:ss";

    public ObTimeFld() {
    }

    public ObTimeFld(Date d) {
        m_value = d;
    }

    /** Text that is not a valid HH:mm:ss time leaves the field empty. */
    public void fromString(String s) {
        m_value = parseDate(s, FORMAT);
    }

    public String toString() {
        return formatDate((Date) m_value, FORMAT);
    }
}
