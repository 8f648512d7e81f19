// Stand-in for a generated input group: the inputs of the demo function demo.Add.
package demo;

import GarriLia.ObFunction.ObVariableGroupX;
import GarriLia.ObFunction.ObVariableX;
import GarriLia.ObRTTypes.ObIntFld;

public class Add_ObIn extends ObVariableGroupX {
    public final ObVariableX Nums = addVariable("Add_Nums", new ObVariableX().add("A", new ObIntFld()).add("B", new ObIntFld()));
}
