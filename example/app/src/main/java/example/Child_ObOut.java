/*
 * Holds the output variable Child_Result with one character field, Answer, which Hello_ObFnc shows
 * as its greeting.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

/** Output variables of example.Child. */
public class Child_ObOut extends ObVariableGroupX
{
    public Child_ObOut()
    {
        addVariable("Child_Result", new ObVariableX().add("Answer", new ObCharFld()));
    }
}
