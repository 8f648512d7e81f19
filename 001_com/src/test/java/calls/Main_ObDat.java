/*
 * Declares a group holding variable Main_PGM, whose only field is the character field Pgm.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

public class Main_ObDat extends ObVariableGroupX
{
    public Main_ObDat()
    {
        addVariable("Main_PGM", new ObVariableX().add("Pgm", new ObCharFld()));
    }
}
