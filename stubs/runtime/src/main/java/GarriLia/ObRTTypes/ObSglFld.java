// Stand-in for the runtime of generated functions: numeric field holding a Float (single).
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

public class ObSglFld extends ObNumFld {

    protected Number convert(BigDecimal d) {
        return d.floatValue();
    }
}
