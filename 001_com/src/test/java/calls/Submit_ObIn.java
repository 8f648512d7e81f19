/*
 * Declares variable Submit_Job with character fields Pgm and Json; Submit_ObFnc keeps this
 * variable.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

public class Submit_ObIn extends ObVariableGroupX
{
    public Submit_ObIn()
    {
        addVariable("Submit_Job", new ObVariableX().add("Pgm", new ObCharFld()).add("Json", new ObCharFld()));
    }
}
