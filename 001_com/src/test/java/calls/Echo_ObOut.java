/*
 * Declares variable Echo_Output with one character field Text, where Echo_ObFnc writes its result.
 */
package calls;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

public class Echo_ObOut extends ObVariableGroupX
{
    public Echo_ObOut()
    {
        addVariable("Echo_Output", new ObVariableX().add("Text", new ObCharFld()));
    }
}
