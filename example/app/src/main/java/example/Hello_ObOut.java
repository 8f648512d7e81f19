/*
 * Holds the output variable Hello_Result with one character field, Greeting, which is set from the
 * panel when Close fires.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

/** Output variables of example.Hello. */
public class Hello_ObOut extends ObVariableGroupX
{
    public Hello_ObOut()
    {
        addVariable("Hello_Result", new ObVariableX().add("Greeting", new ObCharFld()));
    }
}
