// Stand-in for the runtime of generated functions: numeric field holding a Long.
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

public class ObLongFld extends ObNumFld {

    protected Number convert(BigDecimal d) {
        return d.longValue();
    }
}
