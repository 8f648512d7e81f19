// Stand-in for the runtime of generated functions: numeric field holding an Integer.
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

public class ObIntFld extends ObNumFld {

    protected Number convert(BigDecimal d) {
        return d.intValue();
    }
}
