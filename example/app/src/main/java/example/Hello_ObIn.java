/*
 * Holds the input variable Hello_Input with one character field, Name, which GarriLia copies into
 * the panel's name.
 */
package example;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;

/** Input variables of example.Hello. */
public class Hello_ObIn extends ObVariableGroupX
{
    public Hello_ObIn()
    {
        addVariable("Hello_Input", new ObVariableX().add("Name", new ObCharFld()));
    }
}
