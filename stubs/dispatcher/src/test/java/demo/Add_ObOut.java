// Stand-in for a generated output group: the outputs of the demo function demo.Add.
package demo;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObCharFld;
import GarriLia.ObRTTypes.ObIntFld;

public class Add_ObOut extends ObVariableGroupX {
    public final ObVariableX Result = addVariable("Add_Result", new ObVariableX().add("Sum", new ObIntFld()).add("Env", new ObCharFld()));
}
