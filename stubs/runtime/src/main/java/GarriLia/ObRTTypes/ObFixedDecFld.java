// Stand-in for the runtime of generated functions: fixed decimal field (BigDecimal with the design decimals).
package GarriLia.ObRTTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ObFixedDecFld extends ObNumFld {

    public ObFixedDecFld() {
    }

    public ObFixedDecFld(int length, int decimals) {
        m_length = length;
        m_decimals = decimals;
        m_value = convert((BigDecimal) m_value);
    }

    protected Number convert(BigDecimal d) {
        return d.setScale(m_decimals, RoundingMode.HALF_UP);
    }
}
