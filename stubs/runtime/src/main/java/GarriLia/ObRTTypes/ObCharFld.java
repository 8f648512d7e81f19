// Stand-in for the runtime of generated functions: character field.
package GarriLia.ObRTTypes;

public class ObCharFld extends ObField {

    public ObCharFld() {
        m_value = "";
    }

    public ObCharFld(String s) {
        fromString(s);
    }

    public String getValue() {
        return (String) m_value;
    }

    public void fromString(String s) {
        m_value = s == null ? "" : s;
    }

    /** Blank text counts as empty. */
    public boolean isEmpty() {
        return getValue().trim().length() == 0;
    }
}
