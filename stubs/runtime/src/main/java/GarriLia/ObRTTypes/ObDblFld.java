// Stand-in for the runtime of generated functions: numeric field holding a Double.
package GarriLia.ObRTTypes;

import java.math.BigDecimal;

public class ObDblFld extends ObNumFld {

    protected Number convert(BigDecimal d) {
        return d.doubleValue();
    }
}
