/*
 * Declares one input variable, Pnl_In, holding a character field named Panel.
 */
package panels;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

public class Pnl_ObIn extends ObVariableGroupX
{
    public Pnl_ObIn()
    {
        addVariable("Pnl_In", new ObVariableX().add("Panel", new ObCharFld()));
    }
}
