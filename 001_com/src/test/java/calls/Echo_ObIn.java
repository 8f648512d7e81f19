/*
 * Declares variable Echo_Input with character field Text, which Echo_ObFnc reads, and date field
 * Day.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;
import GarriLia.ObRTTypes.ObDateFld;

public class Echo_ObIn extends ObVariableGroupX
{
    public Echo_ObIn()
    {
        addVariable("Echo_Input", new ObVariableX().add("Text", new ObCharFld()).add("Day", new ObDateFld()));
    }
}
