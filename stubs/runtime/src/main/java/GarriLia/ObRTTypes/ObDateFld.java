// Stand-in for the runtime of generated functions: date field (text form yyyy-MM-dd).
package GarriLia.ObRTTypes;

import java.util.Date;

public class ObDateFld extends ObField {

    private static final String FORMAT = "yyyy-MM-dd";

    public ObDateFld() {
    }

    public ObDateFld(Date d) {
        m_value = d;
    }

    public ObDateFld(String s) {
        fromString(s);
    }

    /** Text that is not a valid yyyy-MM-dd date leaves the field empty. */
    public void fromString(String s) {
        m_value = parseDate(s, FORMAT);
    }

    public String toString() {
        return formatDate((Date) m_value, FORMAT);
    }
}
