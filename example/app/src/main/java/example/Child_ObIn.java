/*
 * Holds the input variable Child_Input with one character field, Name, which Hello_ObFnc fills
 * before the call.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

/** Input variables of example.Child. */
public class Child_ObIn extends ObVariableGroupX
{
    public Child_ObIn()
    {
        addVariable("Child_Input", new ObVariableX().add("Name", new ObCharFld()));
    }
}
