// Stand-in for the runtime of generated functions: shared base of the numeric fields.
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

/**
 * Numeric field. Text is parsed as a decimal number and converted to the field's type; blank or
 * invalid text gives zero, which counts as empty.
 */
public abstract class ObNumFld extends ObField {

    protected ObNumFld() {
        m_value = convert(BigDecimal.ZERO);
    }

    /** Converts a parsed number to the field's Number type. */
    protected abstract Number convert(BigDecimal d);

    public void fromString(String s) {
        BigDecimal d;
        try {
            d = new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            d = BigDecimal.ZERO;
        }
        m_value = convert(d);
    }

    public String toString() {
        return m_value instanceof BigDecimal ? ((BigDecimal) m_value).toPlainString() : m_value.toString();
    }

    public boolean isEmpty() {
        return ((Number) m_value).doubleValue() == 0;
    }
}
