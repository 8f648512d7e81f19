// Stand-in for the runtime of generated functions: base of the typed fields.
package GarriLia.ObRTTypes;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A typed value that converts to and from text. Character and numeric fields always hold a value
 * (empty is "" or zero); date and time fields hold a java.util.Date, or nothing when empty.
 */
public abstract class ObField {

    /** Implementation name of the field, e.g. "Qty". */
    public String m_implName;

    protected Object m_value;
    protected int m_length;
    protected int m_decimals;

    /**
     * The value: a String, a Number or a java.util.Date. Never null: an empty date or time field
     * gives "", so that controls still exchange it.
     */
    public Object getData() {
        return m_value != null ? m_value : "";
    }

    public abstract void fromString(String s);

    public String toString() {
        return m_value == null ? "" : m_value.toString();
    }

    public boolean isEmpty() {
        return m_value == null;
    }

    public void setEmpty() {
        fromString("");
    }

    /** Takes over the other field's value through its text. */
    public void assign(ObField f) {
        fromString(f.toString());
    }

    public int getDesignDecimals() {
        return m_decimals;
    }

    public int getDesignLength() {
        return m_length;
    }

    /** Parses the whole text with the pattern (not lenient); null when it does not match. */
    protected static Date parseDate(String s, String pattern) {
        if (s == null) return null;
        s = s.trim();
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s, pos);
        return pos.getIndex() == s.length() ? d : null;
    }

    protected static String formatDate(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }
}
