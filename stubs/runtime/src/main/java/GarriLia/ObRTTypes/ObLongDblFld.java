// Stand-in for the runtime of generated functions: numeric field holding a BigDecimal (long double).
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

public class ObLongDblFld extends ObNumFld {

    protected Number convert(BigDecimal d) {
        return d;
    }
}
